package com.example.a3green.app_mazieiro;

import static com.example.a3green.app_mazieiro.MainActivityTest.abreAppComRede;
import static com.example.a3green.app_mazieiro.MainActivityTest.app;
import static com.example.a3green.app_mazieiro.MainActivityTest.conectaEm;
import static com.example.a3green.app_mazieiro.MainActivityTest.configurada;
import static com.example.a3green.app_mazieiro.MainActivityTest.espera;
import static com.example.a3green.app_mazieiro.MainActivityTest.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TelaOperarTest {

    /**
     * The order matches the flag positions in the frame: the button at index i sets field i+3.
     */
    static final int[] BOTOES = {R.id.btn_sobe, R.id.btn_desce, R.id.btn_avanco_carregar,
            R.id.btn_recuo_carregar, R.id.btn_avanco_descarregar, R.id.btn_recuo_descarregar};

    /** Joins the board network from the main screen and opens the control screen with OPERAR. */
    static ActivityController<TelaOperar> abreOperar() {
        MainActivity principal = abreAppComRede(2001).get();
        // The 3000 ms wait lets the main screen confirm the connection; conectaEm then gives it a
        // strong signal and the configured id before OPERAR is pressed.
        espera(3000);
        conectaEm("NORVEX2001");
        principal.findViewById(R.id.btoperar).performClick();
        Intent it = shadowOf(principal).getNextStartedActivity();
        return Robolectric.buildActivity(TelaOperar.class, it).setup();
    }

    /** The six motion buttons as 1 (enabled) or 0 (locked). */
    static String habilitados(TelaOperar tela) {
        StringBuilder s = new StringBuilder();
        // For example, "111100" means the first four buttons are enabled and the two unload
        // buttons are locked.
        for (int id : BOTOES) s.append(tela.findViewById(id).isEnabled() ? '1' : '0');
        return s.toString();
    }

    static String erro(TelaOperar tela) {
        TextView txt = tela.findViewById(R.id.txt_operar_erro);
        // A hidden error label counts as no error.
        return txt.getVisibility() == View.VISIBLE ? txt.getText().toString() : "";
    }

    static int imagem(TelaOperar tela, int id) {
        // The drawable resource the image was built from, for comparison with R.drawable ids.
        return shadowOf(((ImageButton) tela.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static void toca(TelaOperar tela, int id, int acao) {
        // A bare event with zero times, position and meta state; only the action matters.
        tela.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, acao, 0, 0, 0));
    }

    @Test
    public void ligacaoTrocaEstadoComAPlacaACada220ms() throws Exception {
        try (Placa placa = new Placa()) {
            TelaOperar tela = abreOperar().get();
            // Before the first exchange, the raise button shows its locked image.
            assertEquals(R.drawable.sobe2bloq, imagem(tela, R.id.btn_sobe));
            espera(250);
            assertTrue(placa.recebeu("20,10,0,0,0,0,0,0,0,0,1,C"));
            assertEquals(R.drawable.sobe2, imagem(tela, R.id.btn_sobe));
            assertEquals("111111", habilitados(tela));
            placa.linhas.clear();
            // 2200 ms at 220 ms per exchange gives 10 frames; the 100 ms of real sleep lets the
            // reader thread catch up, because the board runs in real time.
            espera(2200);
            Thread.sleep(100);
            assertEquals(10, placa.linhas.size());
        }
    }

    @Test
    public void botoesEnviamSeuMovimentoAoApertarESoltar() throws Exception {
        try (Placa placa = new Placa()) {
            TelaOperar tela = abreOperar().get();
            for (int i = 0; i < BOTOES.length; i++) {
                // For example, i = 2 sends "20,10,0,0,1,0,0,0,0,0,1,C".
                String[] flags = {"0", "0", "0", "0", "0", "0"};
                flags[i] = "1";
                placa.linhas.clear();
                toca(tela, BOTOES[i], MotionEvent.ACTION_DOWN);
                assertTrue(placa.recebeu("20,10," + String.join(",", flags) + ",0,0,1,C"));
                placa.linhas.clear();
                toca(tela, BOTOES[i], MotionEvent.ACTION_UP);
                assertTrue(placa.recebeu("20,10,0,0,0,0,0,0,0,0,1,C"));
                toca(tela, BOTOES[i], MotionEvent.ACTION_DOWN);
                placa.linhas.clear();
                // CANCEL clears the flag just as UP does.
                toca(tela, BOTOES[i], MotionEvent.ACTION_CANCEL);
                assertTrue(placa.recebeu("20,10,0,0,0,0,0,0,0,0,1,C"));
            }
            ((CheckBox) tela.findViewById(R.id.check_modo)).setChecked(true);
            toca(tela, R.id.btn_sobe, MotionEvent.ACTION_DOWN);
            assertTrue(placa.recebeu("20,10,1,0,0,0,0,0,1,0,1,C"));
            assertEquals("111100", habilitados(tela));
            assertEquals(R.drawable.recuodescaregado2bloq, imagem(tela, R.id.btn_recuo_descarregar));
        }
    }

    /** Gives the board the state, lets one exchange run and checks the error text and buttons. */
    static void confere(TelaOperar tela, String estado, boolean automatico, String texto, String botoes)
            throws Exception {
        // The third argument is the state the board reports back.
        try (Placa placa = new Placa("0", "0", estado)) {
            ((CheckBox) tela.findViewById(R.id.check_modo)).setChecked(automatico);
            espera(220);
            // The ninth field follows the checkbox, which shows the mode was accepted.
            assertTrue(estado, placa.recebeu("20,10,0,0,0,0,0,0," + (automatico ? 1 : 0) + ",0,1,C"));
            // The message names the state and mode, so a failing row can be identified.
            assertEquals(estado + (automatico ? " auto" : " manual"), texto, erro(tela));
            assertEquals(estado + (automatico ? " auto" : " manual"), botoes, habilitados(tela));
        }
    }

    @Test
    public void microsDaPlataformaEDoPuxador() throws Exception {
        TelaOperar tela = abreOperar().get();
        // 30 + 220 = 250 ms, so the first confere's wait reaches the first exchange, and each
        // later call advances one period.
        espera(30);
        // The rows pair the same state in both modes: manual keeps all six buttons even with an
        // error shown, while automatic locks a subset, or all six when an error shows.
        confere(tela, "0,0,1,1,1,1,1,1", false, "", "111111");
        confere(tela, "1,0,1,1,1,1,1,1", false, "", "111111");
        confere(tela, "1,0,1,1,1,1,1,1", true, "", "011100");
        confere(tela, "2,0,1,1,1,1,1,1", true, "", "101100");
        confere(tela, "3,0,1,1,1,1,1,1", false, "ERRO MICROS DA PLATAFORMA", "111111");
        confere(tela, "3,0,1,1,1,1,1,1", true, "ERRO MICROS DA PLATAFORMA", "000000");
        confere(tela, "0,1,1,1,1,1,1,1", true, "", "110100");
        confere(tela, "0,2,1,1,1,1,1,1", true, "", "111000");
        confere(tela, "0,3,1,1,1,1,1,1", false, "ERRO MICROS DO PUXADOR", "111111");
        confere(tela, "0,3,1,1,1,1,1,1", true, "ERRO MICROS DO PUXADOR", "000000");
    }

    @Test
    public void falhasQueTravamOsBotoes() throws Exception {
        TelaOperar tela = abreOperar().get();
        CheckBox modo = tela.findViewById(R.id.check_modo);
        espera(30);
        confere(tela, "0,0,0,1,1,1,1,1", false, "ERRO SEGURANÇA", "000000");
        // Under this state the checkbox is ticked but the frame still carries 0 in the mode field,
        // so the switch to automatic is refused.
        try (Placa placa = new Placa("0", "0", "0,0,0,1,1,1,1,1")) {
            modo.setChecked(true);
            espera(220);
            assertTrue(placa.recebeu("20,10,0,0,0,0,0,0,0,0,1,C"));
        }
        confere(tela, "0,0,1,0,1,1,1,1", true, "EMERGÊNCIA ATIVADA", "000000");
        // An emergency unticks the mode box and disables it until a later state clears it.
        assertFalse(modo.isChecked());
        assertFalse(modo.isEnabled());
        confere(tela, "0,0,1,1,0,1,1,1", false, "", "111111");
        assertTrue(modo.isEnabled());
        confere(tela, "0,0,1,1,0,1,1,1", true, "BARREIRA BLOQUEADA", "000000");
        confere(tela, "0,0,1,1,1,2,1,1", false, "VOLTAGEM BAIXA", "000000");
        confere(tela, "0,0,1,1,1,3,1,1", false, "VOLTAGEM ALTA", "000000");
        confere(tela, "0,0,1,1,1,4,1,1", false, "CURTO-CIRCUITO PLACA", "000000");
        confere(tela, "0,0,1,1,1,1,0,1", false, "FALHA NA VÁLVULA", "000000");
        confere(tela, "0,0,1,1,1,1,1,0", false, "", "111111");
        confere(tela, "0,0,1,1,1,1,1,0", true, "PILHA DE CAIXAS NÃO COMPLETA", "111100");
        // Short or out-of-range replies show a board error with the value in brackets.
        confere(tela, "1", false, "ERRO PLACA [1]", "000000");
        confere(tela, "999,999", false, "ERRO COM. PLACA [999]", "000000");
    }

    @Test
    public void envioQueFalhaNaoPrendeAPorta() throws Exception {
        try (Placa placa = new Placa()) {
            TelaOperar tela = abreOperar().get();
            // An address the app cannot send to: the exchange fails after its port is bound.
            tela.Address = "127.0.0.1:5554";
            // After the failed exchange, restoring the address lets the next one reach the board,
            // which shows the port was released.
            espera(250);
            tela.Address = "127.0.0.1";
            espera(220);
            assertTrue(placa.recebeu("20,10,0,0,0,0,0,0,0,0,1,C"));
        }
    }

    @Test
    public void sinalFracoEAvisado() throws Exception {
        try (Placa placa = new Placa()) {
            TelaOperar tela = abreOperar().get();
            // -90 dBm counts as weak at the next exchange.
            shadowOf(wifi().getConnectionInfo()).setRssi(-90);
            espera(250);
            assertEquals("SINAL Wi-Fi FRACO", erro(tela));
        }
    }

    @Test
    public void sairEnviaParadaEFecha() throws Exception {
        try (Placa placa = new Placa()) {
            TelaOperar tela = abreOperar().get();
            espera(250);
            tela.findViewById(R.id.bt_operar_sair).performClick();
            // The click does not finish the screen by itself; the next exchange sends the stop
            // frame with the tenth field set to 1, then the screen finishes and removes the board
            // network.
            assertFalse(tela.isFinishing());
            espera(220);
            assertTrue(placa.recebeu("20,10,0,0,0,0,0,0,0,1,1,C"));
            assertTrue(tela.isFinishing());
            assertFalse(configurada("NORVEX2001"));
            assertTrue(configurada("CASA"));
        }
    }

    static void bateria(int nivel) {
        app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", nivel));
        // espera(0) runs the receiver's delivery on the main looper.
        espera(0);
    }

    static int brilho() {
        // The value is -1 if the setting was never written.
        return Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    @Test
    public void bateriaAjustaBrilhoAvisaEEncerra() {
        TelaOperar tela = abreOperar().get();
        // The level maps to system brightness as 80 to 255, 60 to 200, 40 to 120 and 20 to 80; the
        // window gets the same value divided by 255, for example 120/255, about 0.47.
        bateria(80);
        assertEquals(255, brilho());
        assertEquals(1f, tela.getWindow().getAttributes().screenBrightness, 0.001f);
        bateria(60);
        assertEquals(200, brilho());
        bateria(40);
        assertEquals(120, brilho());
        assertEquals(120 / 255f, tela.getWindow().getAttributes().screenBrightness, 0.001f);
        bateria(20);
        assertEquals(80, brilho());
        assertEquals("ATENÇÃO! NÍVEL DE BATERIA ESTÁ EM 20%!", ShadowToast.getTextOfLatestToast());
        bateria(8);
        assertEquals("ATENÇÃO! NÍVEL DE BATERIA ESTÁ EM 8%! SERÁ ENCERRADO COM 3%!", ShadowToast.getTextOfLatestToast());
        // At 8% the phone vibrates for 1000 ms and brightness mode 0 (manual) is set, but the link
        // is kept.
        assertEquals(1000, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(0, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertTrue(configurada("NORVEX2001"));
        // At 3% the board network is removed and an alert shows; the screen finishes only after OK
        // is pressed.
        bateria(3);
        assertFalse(configurada("NORVEX2001"));
        AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ENCERRADO DEVIDO AO NÍVEL DE BATERIA MENOR QUE 3%!", shadowOf(alerta).getMessage().toString());
        assertFalse(tela.isFinishing());
        alerta.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        espera(0);
        assertTrue(tela.isFinishing());
    }

    @Test
    public void vinteFalhasSeguidasEncerramALigacao() throws Exception {
        TelaOperar tela = abreOperar().get();
        // With no board running every exchange fails; 250 + 18 × 220 ms covers 19 failures, so the
        // link is still up and no alert has shown.
        espera(250 + 18 * 220);
        assertTrue(configurada("NORVEX2001"));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The 20th failure removes the network and shows the alert.
        espera(220);
        assertFalse(configurada("NORVEX2001"));
        AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alerta.isShowing());
        assertTrue(shadowOf(alerta).getMessage().toString().startsWith("ENCERRADO POR FALHA NA COMUNICAÇÃO!"));
        // A board started afterwards gets nothing for a second, so the exchanges have stopped.
        try (Placa placa = new Placa()) {
            espera(1000);
            assertTrue(placa.linhas.isEmpty());
        }
    }

    @Test
    public void sairDaTelaFechaALigacao() throws Exception {
        try (Placa placa = new Placa()) {
            ActivityController<TelaOperar> controle = abreOperar();
            espera(250);
            // Pausing and stopping finishes the screen, removes the board network and stops the
            // frames.
            controle.pause().stop();
            assertTrue(controle.get().isFinishing());
            assertFalse(configurada("NORVEX2001"));
            placa.linhas.clear();
            espera(500);
            assertTrue(placa.linhas.isEmpty());
        }
    }
}
