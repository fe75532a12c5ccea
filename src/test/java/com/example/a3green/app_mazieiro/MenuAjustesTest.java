package com.example.a3green.app_mazieiro;

import static com.example.a3green.app_mazieiro.MainActivityTest.abreApp;
import static com.example.a3green.app_mazieiro.MainActivityTest.abreAppComRede;
import static com.example.a3green.app_mazieiro.MainActivityTest.app;
import static com.example.a3green.app_mazieiro.MainActivityTest.configurada;
import static com.example.a3green.app_mazieiro.MainActivityTest.espera;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Banco.Crud;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuAjustesTest {

    /** Opens Ajustes as the main screen's MENU does. */
    static MenuAjustes abreAjustes(MainActivity principal) {
        // The intent the main screen started is reused, so any extras it passed reach MenuAjustes.
        principal.findViewById(R.id.btn_menu).performLongClick();
        Intent it = shadowOf(principal).getNextStartedActivity();
        return Robolectric.buildActivity(MenuAjustes.class, it).setup().get();
    }

    @Test
    public void campoMostraONumeroGravado() {
        MenuAjustes ajustes = abreAjustes(abreApp().get());
        assertEquals("1999", ((EditText) ajustes.findViewById(R.id.edit_numero_rede)).getText().toString());
    }

    @Test
    public void horimetroMostraHorasEMinutosDaPlaca() throws Exception {
        // The two arguments are passed to the board script; the assertions below expect them back
        // as the hours and minutes shown.
        try (Placa placa = new Placa("5", "30")) {
            MenuAjustes ajustes = abreAjustes(abreApp().get());
            // The labels stay empty at 400 ms; by 500 ms the board has logged the request frame
            // and the labels are filled.
            espera(400);
            assertEquals("", ((TextView) ajustes.findViewById(R.id.txt_horas)).getText().toString());
            espera(100);
            assertTrue(placa.recebeu("99,96,1,C"));
            assertEquals("5 HORAS", ((TextView) ajustes.findViewById(R.id.txt_horas)).getText().toString());
            assertEquals("30 MINUTOS", ((TextView) ajustes.findViewById(R.id.txt_minutos)).getText().toString());
        }
    }

    @Test
    public void sairGravaONumeroERemoveARedeAntiga() {
        MainActivity principal = abreAppComRede(2001).get();
        espera(3000);
        MenuAjustes ajustes = abreAjustes(principal);
        // Back shows a hint and does not close the screen.
        ajustes.onBackPressed();
        assertEquals("Pressione o botão 'SAIR' para encerrar!", ShadowToast.getTextOfLatestToast());
        assertFalse(ajustes.isFinishing());
        ((EditText) ajustes.findViewById(R.id.edit_numero_rede)).setText("2002");
        ajustes.findViewById(R.id.btn_ajustes_sair).performClick();
        assertEquals("2002", new Crud(app()).pesquisaRede(1).getString(1));
        assertEquals("Registro alterado com sucesso! ABRA NOVAMENTE O NORVEX!", ShadowToast.getTextOfLatestToast());
        assertFalse(configurada("NORVEX2001"));
        assertTrue(configurada("CASA"));
        assertTrue(ajustes.isFinishing());
        // Relaunching with 2002 stored configures NORVEX2002, which shows the save took effect.
        abreApp();
        assertTrue(configurada("NORVEX2002"));
    }

    @Test
    public void sairComNumeroInvalidoAvisaESemRedeAntigaNaoRemoveOutra() {
        // With 1999 stored, no board network is added, so there is no old network to remove and
        // CASA must survive the save.
        MenuAjustes ajustes = abreAjustes(abreAppComRede(1999).get());
        EditText campo = ajustes.findViewById(R.id.edit_numero_rede);
        // An empty field is rejected with a toast and the screen stays open.
        campo.setText("");
        ajustes.findViewById(R.id.btn_ajustes_sair).performClick();
        assertEquals("NÚMERO DE REDE INVÁLIDO!", ShadowToast.getTextOfLatestToast());
        assertFalse(ajustes.isFinishing());
        campo.setText("2002");
        ajustes.findViewById(R.id.btn_ajustes_sair).performClick();
        assertEquals("2002", new Crud(app()).pesquisaRede(1).getString(1));
        assertTrue(configurada("CASA"));
        assertTrue(ajustes.isFinishing());
    }
}
