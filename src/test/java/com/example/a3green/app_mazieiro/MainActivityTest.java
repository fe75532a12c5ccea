/*
 * Robolectric tests drive the launcher activity against the shadow Wi-Fi manager and row 1 of the
 * rede table. The static helpers set up state and are reused by the other test classes.
 * abreAppComRede stores a number and registers a home network CASA. conectaEm fakes the current
 * connection. espera advances the main looper's simulated clock so that delayed posts run. The
 * tests check that the stored number, or the default 1999, names the board network NORVEX plus
 * that number. They also check that the network is added, enabled, re-checked and given up on, and
 * that it is passed to or removed by OPERAR and SAIR.
 */
package com.example.a3green.app_mazieiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Banco.Crud;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every helper reaches the system services through this application object.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static WifiManager wifi() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    /** Puts the tablet on the named network, as Wi-Fi reports it, with a good signal. */
    static void conectaEm(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // A strong -50 dBm signal, so that only TelaOperarTest's change to -90 counts as weak.
        shadowOf(info).setRssi(-50);
        // The id comes from the configured list, so the connection matches the network the app
        // added; it is -1 if that network is not configured.
        shadowOf(info).setNetworkId(idDe(ssid));
        shadowOf(wifi()).setConnectionInfo(info);
    }

    /** The id of the configured network with this name, or -1. */
    static int idDe(String ssid) {
        for (WifiConfiguration c : wifi().getConfiguredNetworks()) {
            // Configured SSIDs carry surrounding quotes, so CASA is stored and compared as
            // "\"CASA\"".
            if (c.SSID.equals("\"" + ssid + "\"")) return c.networkId;
        }
        return -1;
    }

    static boolean configurada(String ssid) {
        return idDe(ssid) != -1;
    }

    static void espera(long ms) {
        // Runs every main-looper task due within ms of simulated time; for example, espera(3000)
        // lets a check posted 3 s later run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Starts the app as the launcher does: the manifest's MAIN/LAUNCHER activity. */
    static ActivityController<MainActivity> abreApp() {
        Intent it = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // Fails if the manifest's launcher entry stops pointing at MainActivity.
        assertEquals(MainActivity.class.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, it).setup();
    }

    /** Stores a network number as Ajustes does and gives the tablet a home network, then starts the app. */
    static ActivityController<MainActivity> abreAppComRede(int numero) {
        // Row 1 is written before launch, so the app finds 2001 and does not put its own default
        // in its place.
        new Crud(app()).insereRede(1, numero);
        WifiConfiguration casa = new WifiConfiguration();
        casa.SSID = "\"CASA\"";
        wifi().addNetwork(casa);
        return abreApp();
    }

    @Test
    public void inicioGravaRede1999ENomeiaARede() {
        MainActivity tela = abreApp().get();
        // Column 1 is numero, read back as text.
        assertEquals("1999", new Crud(app()).pesquisaRede(1).getString(1));
        assertEquals("NORVEX1999", tela.ssid);
    }

    @Test
    public void inicioMantemNumeroGravado() {
        MainActivity tela = abreAppComRede(2001).get();
        assertEquals("2001", new Crud(app()).pesquisaRede(1).getString(1));
        assertEquals("NORVEX2001", tela.ssid);
    }

    @Test
    public void primeiroAcessoEscondeOperarEPedeNovoNumero() {
        MainActivity tela = abreApp().get();
        assertEquals(View.INVISIBLE, tela.findViewById(R.id.btoperar).getVisibility());
        AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alerta.isShowing());
        assertEquals("Atenção", shadowOf(alerta).getTitle().toString());
        assertTrue(shadowOf(alerta).getMessage().toString().contains("menu Ajustes de App"));
        // On first access with the default number, the board network is not added.
        assertFalse(configurada("NORVEX1999"));
    }

    @Test
    public void redeDaPlacaEConfiguradaEConectada() {
        // Wi-Fi starts off so the test shows the app turning it on.
        wifi().setWifiEnabled(false);
        abreAppComRede(2001);
        assertTrue(wifi().isWifiEnabled());
        assertTrue(configurada("NORVEX2001"));
        // By 100 ms a wait dialog shows and the connection already reports the board network; by
        // 3000 ms the dialog has closed with no error toast.
        espera(100);
        ProgressDialog aguarde = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(aguarde.isShowing());
        assertEquals("\"NORVEX2001\"", wifi().getConnectionInfo().getSSID());
        espera(2900);
        assertFalse(aguarde.isShowing());
        assertTrue(configurada("NORVEX2001"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void conexaoDesisteNaTerceiraFalha() {
        abreAppComRede(2001);
        espera(100);
        // Reporting CASA as the connection makes every later connection check fail.
        conectaEm("CASA");
        // At 10900 ms the third failure has not yet come, so the dialog stays up; by 11000 ms the
        // app has given up, warned and removed the board network, while CASA remains.
        espera(10800);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(configurada("NORVEX2001"));
        espera(100);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("ERRO NA CONEXÃO, REINICIE A APLICAÇÃO.", ShadowToast.getTextOfLatestToast());
        assertFalse(configurada("NORVEX2001"));
        assertTrue(configurada("CASA"));
    }

    @Test
    public void conexaoAceitaATerceiraVerificacao() {
        abreAppComRede(2001);
        espera(100);
        conectaEm("CASA");
        espera(9900);
        // Switching back at 10000 ms, before the third check, makes that check pass and no error
        // follows.
        conectaEm("NORVEX2001");
        espera(1000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(configurada("NORVEX2001"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void operarAbreAControleComARede() {
        MainActivity tela = abreAppComRede(2001).get();
        // The 3000 ms wait lets the connection check pass before OPERAR is pressed.
        espera(3000);
        tela.findViewById(R.id.btoperar).performClick();
        Intent it = shadowOf(tela).getNextStartedActivity();
        assertEquals(TelaOperar.class.getName(), it.getComponent().getClassName());
        // The rede extra carries the configured network id as a string.
        assertEquals(String.valueOf(idDe("NORVEX2001")), it.getStringExtra("rede"));
        assertTrue(tela.isFinishing());
    }

    @Test
    public void operarForaDaRedeSoAvisa() {
        MainActivity tela = abreAppComRede(2001).get();
        // Pressed with no wait, before the connection is confirmed, so the app only shows a toast.
        tela.findViewById(R.id.btoperar).performClick();
        assertEquals("NÃO ESTÁ CONECTADO A NORVEX", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tela).getNextStartedActivity());
        assertFalse(tela.isFinishing());
    }

    @Test
    public void menuAbreAjustesComToqueLongo() {
        MainActivity tela = abreApp().get();
        // performLongClick returns true only if a long-click listener consumed the press.
        assertTrue(tela.findViewById(R.id.btn_menu).performLongClick());
        Intent it = shadowOf(tela).getNextStartedActivity();
        assertEquals(MenuAjustes.class.getName(), it.getComponent().getClassName());
        assertTrue(tela.isFinishing());
    }

    @Test
    public void sairRemoveARedeEFechaEVoltarSoAvisa() {
        MainActivity tela = abreAppComRede(2001).get();
        espera(100);
        // Back is refused with a hint; only SAIR closes the screen.
        tela.onBackPressed();
        assertEquals("Pressione 'SAIR' para encerrar. ", ShadowToast.getTextOfLatestToast());
        assertFalse(tela.isFinishing());
        tela.findViewById(R.id.btn_main_sair).performClick();
        assertFalse(configurada("NORVEX2001"));
        assertTrue(configurada("CASA"));
        assertTrue(tela.isFinishing());
    }

    @Test
    public void sairSoRemoveARedeDaPlaca() {
        // A first run with 1999 stored and then SAIR must leave CASA in place.
        abreAppComRede(1999).get().findViewById(R.id.btn_main_sair).performClick();
        assertTrue(configurada("CASA"));
        WifiConfiguration placa = new WifiConfiguration();
        placa.SSID = "\"NORVEX2001\"";
        wifi().addNetwork(placa);
        // Here NORVEX2001 is added and connected by the test, not by the app, and row 1 then
        // changes to 2001 before the second launch.
        conectaEm("NORVEX2001");
        new Crud(app()).alteraRede(1, 2001);
        abreApp().get().findViewById(R.id.btn_main_sair).performClick();
        // SAIR removes the board network named by the stored number and never the home network.
        assertFalse(configurada("NORVEX2001"));
        assertTrue(configurada("CASA"));
    }
}
