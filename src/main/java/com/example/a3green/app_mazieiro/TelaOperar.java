/*
 * Runs a remote-control screen that talks to a board over UDP. Six hold-to-move buttons set motion
 * flags. A frame built from those flags is sent on each press, each release and every 11th tick of
 * a 20 ms timer. The board's reply is parsed to show error text and to lock buttons. StrictMode is
 * relaxed, so every exchange runs on the main thread and can stall the UI for up to 500 ms. Shared
 * fields link the paths: the flags and modo feed the frame, recebido carries the reply from
 * client() to atualizachegou(), and erro counts failed exchanges in a row.
 */
package com.example.a3green.app_mazieiro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class TelaOperar extends Activity {
    Button bt_sair;
    ImageButton bt_sobe, bt_desce, bt_avanca_car, bt_recuo_car, bt_avanca_desc,bt_recuo_desc;
    WifiInfo w;
    CheckBox checkmodo;
    /**
     * Motion flags are 0 or 1 and go straight into the frame. modo is 0 for manual and 1 for
     * automatic. erro counts consecutive failed exchanges and is reset to 0 by any success.
     */
    int sobe=0, desce=0, avanca_car=0, recuo_car=0, avanca_desc=0, recuo_desc=0, modo=0, erro=0;
    int rede;
    /**
     * emergencia is set by SAIR and handled by the next timer cycle. pedindoPermissao lets onStop
     * skip teardown once while the write-settings screen is open.
     */
    boolean emergencia=false, pedindoPermissao=false;
    AlertDialog alerta;
    ToneGenerator tg;

    /**
     * Outgoing frames use local port 5554 and go to port 5554 on the board. Replies are awaited on
     * local port 6554.
     */
    int portasmart=5554, portaplaca=6554;
    DatagramPacket send_packet, receivePacket;
    byte[] receiveData, send_data;
    InetAddress IPAddress;
    /**
     * The board address comes from the system property placa.endereco and falls back to the
     * literal default.
     */
    String Address=System.getProperty("placa.endereco", "192.168.4.1");
    /**
     * sttr holds the frame client() is about to send. recebido holds the last reply text, or null
     * when the last exchange failed.
     */
    String  dadoEnvio, sttr=null, recebido=null;
    private DatagramSocket smart_socket, placa_socket;
    /**
     * ciclos counts 20 ms timer ticks between exchanges.
     */
    private int ciclos = 1;
    TextView txterro;
    /**
     * The Handler is created during construction on the main thread, so the timer runnable runs on
     * the UI thread.
     */
    private Handler handler = new Handler();
    ConnectivityManager connectivityManager;
    WifiManager wifiManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_operar);
        Intent i = getIntent();
        // The id of the board's Wi-Fi network comes as a string extra. A missing or non-numeric
        // value makes parseInt throw, and the screen fails to open. removeDesconecta later uses
        // this id.
        rede = Integer.parseInt(i.getStringExtra("rede"));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        wifiManager=(WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Permitting everything lets client() do blocking socket I/O on the main thread without a
        // NetworkOnMainThreadException.
        StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        txterro=findViewById(R.id.txt_operar_erro);
        // Starts the polling loop 50 ms after creation.
        handler.postDelayed(runnable, 50);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver fires at once with the
        // current level, then again on each change.
        try{ this.registerReceiver(this.mBatInfoReceiver,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }catch(Exception e1){}
        bt_sobe = findViewById(R.id.btn_sobe);
        bt_sobe.setOnTouchListener(pressionado);
        bt_desce = findViewById(R.id.btn_desce);
        bt_desce.setOnTouchListener(pressionado);
        bt_avanca_car = findViewById(R.id.btn_avanco_carregar);
        bt_avanca_car.setOnTouchListener(pressionado);
        bt_recuo_car = findViewById(R.id.btn_recuo_carregar);
        bt_recuo_car.setOnTouchListener(pressionado);
        bt_avanca_desc = findViewById(R.id.btn_avanco_descarregar);
        bt_avanca_desc.setOnTouchListener(pressionado);
        bt_recuo_desc =findViewById(R.id.btn_recuo_descarregar);
        bt_recuo_desc.setOnTouchListener(pressionado);
        checkmodo = findViewById(R.id.check_modo);
        // The screen always starts in manual mode. trocaImagem only changes the images, so the
        // buttons stay pressable. The first exchange calls desbloqueiaBotoes and restores the
        // normal images.
        checkmodo.setChecked(false);
        trocaImagem();

        bt_sair = findViewById(R.id.bt_operar_sair);
        bt_sair.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Nulling the receiver after unregistering keeps onDestroy from unregistering it a
                // second time.
                if(mBatInfoReceiver!=null) {
                    unregisterReceiver(mBatInfoReceiver);
                    mBatInfoReceiver = null;
                }
                    // The actual shutdown runs in the next timer cycle: it sends the emergency
                    // frame, closes the sockets, removes the network and finishes.
                    emergencia=true;


            }
        });

    }
 ///DESABILITA OS BOTÕES QUE NÃO DEVEM SER CAPAZES DE SEREM PRESSIONADOS
    public void bloqueiaBotoes(){
        // Disables all six buttons and swaps in the locked images. atualizachegou calls this for
        // fault replies after it has already re-enabled everything.
        bt_sobe.setEnabled(false);
        bt_sobe.setImageResource(R.drawable.sobe2bloq);
        bt_desce.setEnabled(false);
        bt_desce.setImageResource(R.drawable.desce2bloq);
        bt_avanca_car.setEnabled(false);
        bt_avanca_car.setImageResource(R.drawable.avanco2bloq);
        bt_recuo_car.setEnabled(false);
        bt_recuo_car.setImageResource(R.drawable.recuo2bloq);
        bt_avanca_desc.setEnabled(false);
        bt_avanca_desc.setImageResource(R.drawable.recuocarregado2bloq);
        bt_recuo_desc.setEnabled(false);
        bt_recuo_desc.setImageResource(R.drawable.recuodescaregado2bloq);
    }
    //EXIBE OS BOTÕES COMO BLOQUEADOS SEM DESABILITÁ-LOS
    public void trocaImagem(){
        bt_sobe.setImageResource(R.drawable.sobe2bloq);
        bt_desce.setImageResource(R.drawable.desce2bloq);
        bt_avanca_car.setImageResource(R.drawable.avanco2bloq);
        bt_recuo_car.setImageResource(R.drawable.recuo2bloq);
        bt_avanca_desc.setImageResource(R.drawable.recuocarregado2bloq);
        bt_recuo_desc.setImageResource(R.drawable.recuodescaregado2bloq);

    }
    //REABILITA O USO DOS BOTÕES PRESSIONÁVEIS
    public void desbloqueiaBotoes(){
        bt_sobe.setEnabled(true);
        bt_sobe.setImageResource(R.drawable.sobe2);
        bt_desce.setEnabled(true);
        bt_desce.setImageResource(R.drawable.desce2);
        bt_avanca_car.setEnabled(true);
        bt_avanca_car.setImageResource(R.drawable.avanco2);
        bt_recuo_car.setEnabled(true);
        bt_recuo_car.setImageResource(R.drawable.recuo2);
        bt_avanca_desc.setEnabled(true);
        bt_avanca_desc.setImageResource(R.drawable.recuocarregado2);
        bt_recuo_desc.setEnabled(true);
        bt_recuo_desc.setImageResource(R.drawable.recuodescaregado2);

    }
    /**
     * Timer loop. Ticks every 20 ms, and ciclos goes from 1 to 11 before an exchange. So an
     * exchange happens on every 11th tick, about 220 ms apart, plus however long the exchange
     * blocks.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            // The repost comes before the work. In the emergency branch, fechaSocket's
            // removeCallbacks then cancels this pending run and the loop stops.
            handler.postDelayed(this, 20);
            if(ciclos>10) {//EM CICLOS DE 20MS HÁ UM TEMPO PARCIAL DE 200MS GERA A COMUNICACAO INDO E VOLTA
                if (emergencia == true) {
                    // The exit frame has all motion and mode fields at 0 and the tenth field at 1,
                    // unlike the 0 sent in normal frames.
                    atualizaString("20,10,0,0,0,0,0,0,0,1,1,C");
                    fechaSocket();
                    removeDesconecta();
                    finish();
                } else {
                    // The text is hidden first. The exchange may then show a board error, and the
                    // RSSI check after it can replace that text with the weak-signal message.
                    txterro.setVisibility(View.INVISIBLE);
                    atualizaString();
                    w=wifiManager.getConnectionInfo();
                    // An RSSI below -80 dBm, for example -85, counts as weak. At -80 exactly the
                    // check does not trigger.
                    if(w.getRssi()<-80){ //TESTA SE O SINAL ESTA MUITO FRACO
                        txterro.setText("SINAL Wi-Fi FRACO");
                        txterro.setVisibility(View.VISIBLE);
                    }
                    ciclos=1;
                }
            }else ciclos++;
        }
    };

    /**
     * One listener serves all six buttons. The switch is on the view id. Moves and any other
     * action match no branch and end at return false, so those events are not consumed.
     */
    private View.OnTouchListener pressionado = new View.OnTouchListener(){   //implementaçao do onTouch
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (v.getId()) { //pega id do botao que foi pressionado !
                case R.id.btn_sobe:
                    if (event.getAction() == MotionEvent.ACTION_DOWN)  {
                        // Pressing a button clears all other motion flags, so at most one flag is
                        // 1 in each frame. Each press and each release or cancelled touch sends a
                        // frame right away instead of waiting for the timer.
                        sobe=1;
                        desce=0;
                        avanca_car=0;
                        recuo_car=0;
                        avanca_desc=0;
                        recuo_desc=0;
                        atualizaString();
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ) {
                        sobe=0;
                        atualizaString();
                        return true;
                    }
                case R.id.btn_desce:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        desce=1;
                        sobe=0;
                        avanca_car=0;
                        avanca_desc=0;
                        recuo_car=0;
                        recuo_desc=0;
                        atualizaString();
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                        desce=0;
                        atualizaString();
                        return true;
                    }
                case R.id.btn_avanco_carregar:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        avanca_car = 1;
                        recuo_car = 0;
                        desce = 0;
                        sobe = 0;
                        avanca_desc = 0;
                        recuo_desc = 0;
                        atualizaString();
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                        avanca_car = 0;
                        atualizaString();
                        return true;
                    }
                case R.id.btn_recuo_carregar:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        recuo_car = 1;
                        avanca_car = 0;
                        desce = 0;
                        sobe = 0;
                        avanca_desc = 0;
                        recuo_desc = 0;
                        atualizaString();
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        recuo_car=0;
                        atualizaString();
                        return true;
                    }
                case R.id.btn_avanco_descarregar:
                    if(event.getAction()==MotionEvent.ACTION_DOWN){
                        avanca_desc = 1;
                        desce = 0;
                        sobe = 0;
                        avanca_car = 0;
                        recuo_car = 0;
                        recuo_desc=0;
                        atualizaString();
                        return true;
                    }
                    else if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
                        avanca_desc = 0;
                        atualizaString();
                        return true;
                    }
                case R.id.btn_recuo_descarregar:
                    if(event.getAction()==MotionEvent.ACTION_DOWN){
                        recuo_desc=1;
                        avanca_desc = 0;
                        desce = 0;
                        sobe = 0;
                        avanca_car = 0;
                        recuo_car = 0;
                        atualizaString();
                        return true;
                    }
                    else if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
                        recuo_desc=0;
                        atualizaString();
                        return true;
                    }
            }
            return false;
        }
    };
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
                try {
                // A missing level extra defaults to 0, which takes the shutdown branch.
                int level = intent.getIntExtra("level", 0);
                //CONTROLA A BATERIA DO TABLET*******************
                    if (level <= 3) {
                        fechaSocket();
                        removeDesconecta();
                        chamaVibrar();

                    AlertDialog.Builder builder = new AlertDialog.Builder(TelaOperar.this);
                    builder.setTitle("Atenção")
                            .setMessage("ENCERRADO DEVIDO AO NÍVEL DE BATERIA MENOR QUE 3%!")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                    alerta = builder.create();
                    alerta.show();

                } else if (level <= 10) {
                    Toast.makeText(TelaOperar.this, "ATENÇÃO! NÍVEL DE BATERIA ESTÁ EM " + level + "%! SERÁ ENCERRADO COM 3%!", Toast.LENGTH_LONG).show();
                    chamaVibrar();

                        android.provider.Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 80);
                } else if (level == 20) {
                    android.provider.Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 80);
                    Toast.makeText(TelaOperar.this, "ATENÇÃO! NÍVEL DE BATERIA ESTÁ EM " + level + "%!", Toast.LENGTH_LONG).show();

                } else if (level <= 50 && level > 20) {
                        android.provider.Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);

                } else if (level <= 70 && level > 50) {

                        android.provider.Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);

                    } else if (level <= 100 && level > 70) {

                    android.provider.Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
                }
                    // Manual brightness mode, so the value written above is not overridden by the
                    // automatic setting. This step also runs after the shutdown branch.
                    android.provider.Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    // Reads the system brightness back and applies it to this window on a 0–1
                    // scale. For example, 120 becomes 120/255 ≈ 0.47.
                    int br = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);

                    WindowManager.LayoutParams lp = TelaOperar.this.getWindow().getAttributes();
                    lp.screenBrightness = br / (float) 255;

                    TelaOperar.this.getWindow().setAttributes(lp);
                }catch(SecurityException se){

                // Writing system settings without permission throws SecurityException. This opens
                // the permission screen instead of showing the brightness toast.
                checkSystemWritePermission();

            } catch (Exception e) {
                Toast.makeText(TelaOperar.this, "NÃO FOI POSSÍVEL ALTERAR O BRILHO.", Toast.LENGTH_SHORT).show();
            }

        }
    };
    /**
     * The modo field follows the checkbox at send time. The frame is 12 comma-separated fields: a
     * fixed 20,10 header, the six motion flags, modo, 0, 1 and a trailing C. For example, holding
     * up in manual gives 20,10,1,0,0,0,0,0,0,0,1,C.
     */
    private void atualizaString() {
        if(checkmodo.isChecked()==false) modo=0; else modo=1;// 0=manual, 1=automatico
        dadoEnvio = "20,10," + sobe +"," +desce+","+avanca_car+","+recuo_car+","+avanca_desc+","+recuo_desc+","+ modo+ ",0,1,C";
        SendData(dadoEnvio);
        // client() sets recebido, or leaves it null on failure, before this runs. So each
        // exchange's reply is parsed at once.
        atualizachegou(recebido);

    }

    /**
     * Sends a fixed frame, such as the emergency frame, without rebuilding it from the flags.
     */
    private void atualizaString(String dadoEnvio){
        SendData(dadoEnvio);
        atualizachegou(recebido);
    }

    //ATUALIZA VARIÁVEIS COM INFORMAÇÃO DA CONEXÃO E DESABILITA BOTÕES IMPRÓPRIOS EM CONDIÇÕES DE FALHA
    private void atualizachegou(String dado){
        // On a failed exchange dado is null. Only this unlock and the mode rule below run, so the
        // buttons end up enabled.
        desbloqueiaBotoes();// PARA QUANDO ERRO SUMIR
        if(checkmodo.isChecked()==false){
            modo=0;
        }
        else {
            modo = 1;
            bt_recuo_desc.setImageResource(R.drawable.recuodescaregado2bloq);
            bt_recuo_desc.setEnabled(false);
            bt_avanca_desc.setImageResource(R.drawable.recuocarregado2bloq);
            bt_avanca_desc.setEnabled(false);

        }
        if(dado!=null){
            try{
                // A reply with fewer than 11 fields throws ArrayIndexOutOfBoundsException when
                // index 10 is read. The catch below swallows it, and the screen keeps the unlocked
                // state set above.
                String separa[] = dado.split(",");

				// Only replies with the 20,11 header and a 1 in field 10 are parsed field by
				// field. Later checks overwrite the error text of earlier ones, so the last
				// matching fault decides the message.
				if(separa[0].equals("20")&&separa[1].equals("11")&& separa[10].equals("1")) {

                    if(separa[9].equals("0")&& modo==1){    //PILHA DE CAIXAS
                        txterro.setVisibility(View.VISIBLE);
                        txterro.setText("PILHA DE CAIXAS NÃO COMPLETA");
                    }else txterro.setVisibility(View.INVISIBLE);

                    // Field 2 reports the platform limit switches. In automatic mode, 1 locks up
                    // and 2 locks down, and each also clears its flag. 3 shows an error in both
                    // modes but locks everything only in automatic.
                    if(!separa[2].equals("0")){  //MICROS DA PLATAFORMA
                        if(separa[2].equals("1") && modo!=0){
                            bt_sobe.setImageResource(R.drawable.sobe2bloq);
                            bt_sobe.setEnabled(false);
                            sobe=0;
                        }
                        if(separa[2].equals("2")&& modo!=0){
                            bt_desce.setImageResource(R.drawable.desce2bloq);
                            bt_desce.setEnabled(false);
                            desce=0;
                        }
                        if(separa[2].equals("3")){
                            txterro.setText("ERRO MICROS DA PLATAFORMA");
                            if(modo==1)bloqueiaBotoes();
                            txterro.setVisibility(View.VISIBLE);
                        }
                    }
                    // Field 3 does the same for the puller. Unlike field 2, it only locks the
                    // button and leaves the motion flag as it is.
                    if(!separa[3].equals("0")){  //MICROS DO PUXADOR
                        if(separa[3].equals("1")&& modo!=0){
                            bt_avanca_car.setImageResource(R.drawable.avanco2bloq);
                            bt_avanca_car.setEnabled(false);
                        }
                        if(separa[3].equals("2")&& modo!=0){
                            bt_recuo_car.setImageResource(R.drawable.recuo2bloq);
                            bt_recuo_car.setEnabled(false);
                        }
                        if(separa[3].equals("3")){
                            txterro.setText("ERRO MICROS DO PUXADOR");
                            if(modo==1)bloqueiaBotoes();
                            txterro.setVisibility(View.VISIBLE);
                        }
                    }
                    // Field 4 equal to 0 locks every button in both modes. In automatic, a stop
                    // frame with all flags and modo at 0 is sent directly. That call replaces
                    // recebido but is not parsed here, because this method keeps working on dado.
                    if(separa[4].equals("0")){  //BOTAO DE SEGURANÇA A CADA CICLO
                        txterro.setText("ERRO SEGURANÇA");
                        bloqueiaBotoes();
                        txterro.setVisibility(View.VISIBLE);
                        if(modo==1)SendData("20,10,0,0,0,0,0,0,0,0,1,C");
                    }

                    // Field 6 equal to 0 is treated as a blocked barrier only in automatic mode.
                    if(separa[6].equals("0") && modo==1){ //BARREIRA A CADA CICLO
                        txterro.setText("BARREIRA BLOQUEADA");
                        bloqueiaBotoes();
                        txterro.setVisibility(View.VISIBLE);
                    }

                    // Field 8 equal to 0 locks everything. In manual mode it also clears all
                    // motion flags, so the next frame asks for no movement.
                    if(separa[8].equals("0")){  //FALHA AO TENTAR ACIONAR VÁLVULA
                        if(modo==0){ //SE MANUAL APENAS PARA O QUE ESTAVA FAZENDO
                            avanca_desc=0;
                            desce=0;
                            sobe=0;
                            avanca_car=0;
                            recuo_car=0;
                            recuo_desc=0;
                        }
                        txterro.setText("FALHA NA VÁLVULA");
                        bloqueiaBotoes();
                        txterro.setVisibility(View.VISIBLE);
                    }
                    // Field 5 equal to 0 also forces manual mode and disables the checkbox until a
                    // reply with a nonzero field 5 re-enables it.
                    if(separa[5].equals("0")){  //BOTOEIRA DE EMERGÊNCIA
                        if(modo==0) { //SE MANUAL APENAS PARA O QUE ESTAVA FAZENDO
                            avanca_desc=0;
                            desce=0;
                            sobe=0;
                            avanca_car=0;
                            recuo_car=0;
                            recuo_desc=0;
                        }
                        txterro.setText("EMERGÊNCIA ATIVADA");
                        checkmodo.setChecked(false);
                        checkmodo.setEnabled(false);
                        bloqueiaBotoes();
                        txterro.setVisibility(View.VISIBLE);
                    }else checkmodo.setEnabled(true);

                    // Field 7 must be 1. Any other value locks everything. The values 2, 3 and 4
                    // get specific text, and other values show whatever text was set last.
                    if(!separa[7].equals("1")){  //ERROS DE VOLTAGEM
                        bloqueiaBotoes();
                        txterro.setVisibility(View.VISIBLE);
                        if(separa[7].equals("2"))txterro.setText("VOLTAGEM BAIXA");
                        if(separa[7].equals("3"))txterro.setText("VOLTAGEM ALTA");
                        if(separa[7].equals("4"))txterro.setText("CURTO-CIRCUITO PLACA");
                    }
				}else if(separa[0].equals("1")){
                    txterro.setText("ERRO PLACA [1]");
                    bloqueiaBotoes();
                    txterro.setVisibility(View.VISIBLE);
					//---------------IDENTIFICADOR DE ERROS-----------------
					//1----------QUALQUER ERRO DO TIPO BUSY, DIFERENTES DE [11]
				}
				else if(separa[0].equals("999") && separa[1].equals("999")) {
                    txterro.setText("ERRO COM. PLACA [999]");
                    bloqueiaBotoes();
                    txterro.setVisibility(View.VISIBLE);
				}
			}catch (Exception e) {
                e.printStackTrace();
			}
        }
    }
    public void chamaVibrar(){
        try{
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if(vibrator != null)
                vibrator.vibrate(1000);
            // The ToneGenerator is created once and reused on later alerts.
            if(tg==null) tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION,ToneGenerator.MAX_VOLUME);
            tg.startTone(100);
            tg.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD,1000);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Only on API 23 and above, and only when write permission is missing, it opens the system
     * write-settings screen. Setting pedindoPermissao before startActivity lets the onStop that
     * follows skip teardown.
     */
    private void checkSystemWritePermission() {
        boolean retVal = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            retVal = Settings.System.canWrite(this);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (retVal == false) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pedindoPermissao=true;
                startActivity(intent);
            }
        }
    }

    //PARTE DE COMUNICAÇÃO
    private void client() throws IOException {
        // Clearing recebido first means any failure below leaves it null for atualizachegou.
        recebido=null;
        try {
                // A socket is created per exchange on the fixed local port and closed right after
                // sending, so the port is free for the next call.
                smart_socket = new DatagramSocket(portasmart);
                IPAddress = InetAddress.getByName(Address);
                smart_socket.setReuseAddress(true);
                send_data = sttr.getBytes();
                // The length is the character count of sttr. The frames are built from digits,
                // commas and letters, so this equals the byte count.
                send_packet = new DatagramPacket(send_data, sttr.length(), IPAddress, portasmart);
                smart_socket.send(send_packet);
                smart_socket.close();

                receiveData = new byte[64];
                receivePacket = new DatagramPacket(receiveData, receiveData.length);
                // Binds the reply port only after sending. A reply that arrives in between is not
                // received.
                placa_socket = new DatagramSocket(portaplaca);
                placa_socket.setSoTimeout(500);
                // A single 500 ms deadline covers all receive attempts. For example, if a packet
                // from another address arrives after 200 ms, the next receive waits only the
                // remaining 300 ms.
                long limite = System.currentTimeMillis() + 500;
                placa_socket.receive(receivePacket);
                while (!IPAddress.equals(receivePacket.getAddress())) {
                    int restante = (int) (limite - System.currentTimeMillis());
                    if (restante <= 0) throw new SocketTimeoutException();
                    placa_socket.setSoTimeout(restante);
                    // receive() shrinks the packet length to the last datagram's size. Resetting
                    // it restores the full 64-byte buffer, and longer replies are cut at 64 bytes.
                    receivePacket.setLength(receiveData.length);
                    placa_socket.receive(receivePacket);
                }
                if(receivePacket!=null)
                recebido = new String(receivePacket.getData(), 0, receivePacket.getLength());

            sttr=null;
            receiveData = null;
            placa_socket.close();

            // Any complete exchange resets the failure count, so only 20 failures in a row end the
            // session.
            erro=0;

        } catch (Exception e) {
            erro++;
            // The check is for exactly 20. The dialog appears once, when the count reaches it, and
            // its OK finishes the activity and exits the process with status 4.
            if (erro == 20) {
                handler.removeCallbacks(runnable);
                if (placa_socket != null) {
                    placa_socket.close();
                }

                removeDesconecta();
                AlertDialog.Builder builder = new AlertDialog.Builder(TelaOperar.this);
                builder.setTitle("Atenção")
                        .setMessage("ENCERRADO POR FALHA NA COMUNICAÇÃO! VERIFIQUE A PLACA OU DIMINUA SUA DISTÂNCIA DA MAZIERO E REINICIE O APP.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                                System.exit(4);
                                dialog.dismiss();
                            }
                        });
                alerta = builder.create();
                alerta.show();
            }
            try {
                // Closing both sockets after a timeout or error frees ports 5554 and 6554 for the
                // next attempt. Otherwise creating the next socket on the same port would throw.
                if (smart_socket != null) smart_socket.close();
                if (placa_socket != null) {
                    placa_socket.close();
                }
            } catch (Exception r) {
                r.printStackTrace();
            }
            Log.d("TIME OUT", " = " + erro);

            e.printStackTrace();
        }
    }

    private void SendData(String data) {
        // client() reads the frame from the shared sttr field rather than from a parameter, so it
        // must be set before the call.
        sttr=data;
        try {
                client();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void fechaSocket(){
        try {
            // Stops the timer first so no new exchange starts. Any exception, such as one from a
            // socket never created, is caught and printed, and the rest of the block is skipped.
            handler.removeCallbacks(runnable);
            smart_socket.close();
            placa_socket.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void onBackPressed() {
        // Back never leaves this screen, so the SAIR path with its emergency frame is the way out.
        Toast.makeText(this, "Pressione 'SAIR' para encerrar. ", Toast.LENGTH_SHORT).show();
    }
    //se fechar o app encerra socket
    @Override
    protected void onStop() {
        // Leaving the screen for any reason but the write-settings request stops the timer, closes
        // the sockets, removes the board network and finishes the activity.
        super.onStop();
        // The flag is cleared here, so only the one stop caused by the permission request is
        // skipped.
        if(pedindoPermissao){ pedindoPermissao=false; return; }
        fechaSocket();
        removeDesconecta();
        finish();

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is null after SAIR was pressed, so it is never unregistered twice.
        if(mBatInfoReceiver!=null) unregisterReceiver(mBatInfoReceiver);
    }
    private void removeDesconecta(){
        // Disconnects and removes the board network whose id came in the rede extra.
        wifiManager.disconnect();
        wifiManager.removeNetwork(rede);

    }
    //se pressionar o botao de home, encerra socket e app
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Home does the same teardown as onStop, then passes the key on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            fechaSocket();
            removeDesconecta();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
