/*
 * Builds a Wi-Fi network name from a base SSID plus the number stored in row 1 of the rede table,
 * and lets the user reach TelaOperar only while the device is connected to that network. onCreate
 * seeds and reads the number. onResume then either warns about a number below 2000, or registers
 * the network with addWifiConfs and, if the device is not already on it, calls conectar. conectar
 * switches networks and polls the connection over several seconds. The field rede carries the
 * chosen network id between conectar, onResume, the button that opens TelaOperar, and
 * removeDesconecta.
 */
package com.example.a3green.app_mazieiro;

import Banco.Crud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import java.util.List;

public class MainActivity extends Activity {

    Cursor cursorRede;
    /**
     * Base name; onCreate appends the stored number once, so a stored 2001 gives the base followed
     * by 2001.
     */
    String ssid="NORVEX";

    String password="YOUR_WIFI_PASSWORD";
    String numeroRede;

    Button operar, sair;

    WifiManager wifiManager;
    ProgressDialog progressDialog;

    Handler h=new Handler();

    /**
     * Id of the matched or current network; stays -1 until onResume or conectar sets it.
     */
    int rede=-1;

    AlertDialog alerta=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Lifts the thread policy for this thread so StrictMode does not flag disk or network work
        // done on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);


        final Crud crud= new Crud(getBaseContext());

        // Seeds row 1 with 1999 on every start; the lookup below then reads whatever row 1 holds.
        // 1999 is below the 2000 threshold in onResume, so a freshly seeded app shows the
        // first-access warning.
        crud.insereRede(1,1999);

        cursorRede=crud.pesquisaRede(1);
        // Relies on pesquisaRede having moved the cursor onto row 1; with no such row the read
        // throws and onCreate fails.
        numeroRede=cursorRede.getString(cursorRede.getColumnIndex("numero"));
        cursorRede.close();

        // concat returns a new string, so ssid changes only through this reassignment, once per
        // onCreate.
        ssid=ssid.concat(numeroRede);

        operar=findViewById(R.id.btoperar);

        wifiManager= (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        operar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entry depends only on the SSID of the current connection, not on whether
                // conectar has finished.
                if(retornaSsid(ssid)){
                    Intent it = new Intent(MainActivity.this, TelaOperar.class);
                    //Transferindo a rede para outros acessos;
                    it.putExtra("rede",String.valueOf(rede));
                    // rede travels as a String and is -1 when no network id was stored.
                    startActivity(it);
                    finish();
                }else{
                    Toast.makeText(MainActivity.this, "NÃO ESTÁ CONECTADO A NORVEX", Toast.LENGTH_SHORT).show();
                }
            }
        });

         Button menu=findViewById(R.id.btn_menu);

        menu.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent it = new Intent(MainActivity.this, MenuAjustes.class);
                startActivity(it);
                // Finishing here means a later start of this activity runs onCreate again and
                // re-reads the possibly changed number.
                finish();
                return true;
            }
        });

        sair=findViewById(R.id.btn_main_sair);

        sair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the network whose id is in rede before closing, so addWifiConfs adds it
                // afresh on the next start.
                removeDesconecta();
                finish();
            }
        });
    }
    @Override
    public void onBackPressed(){
        // super is not called, so Back only shows a hint and the exit button is the way to finish
        // the activity.
        Toast.makeText(this, "Pressione 'SAIR' para encerrar. ", Toast.LENGTH_SHORT).show();
    }

    public void addWifiConfs(){

        //verifica se o Wifi está activo;
        if(!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }

        try{
            WifiConfiguration wifiConfiguration = new WifiConfiguration();
            // WifiConfiguration expects SSID and key in double quotes; the same quoted form is
            // compared below and in conectar.
            wifiConfiguration.SSID = "\"" + ssid + "\"";
            wifiConfiguration.preSharedKey = "\"" + password + "\"";


            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
            boolean existe=false;
            // Comparing the quoted forms keeps onResume, which calls this on every resume, from
            // adding the same SSID twice.
            for(WifiConfiguration item : list) if(wifiConfiguration.SSID.equals(item.SSID)) existe=true;

            if(!existe){
                wifiManager.addNetwork(wifiConfiguration);
            }

        }catch (Exception e){
            // Any exception here is only printed, so the network may stay unregistered and
            // conectar then finds nothing to enable.
            e.printStackTrace();
        }
    }

    public void conectar(){

       // Runs 100 ms later on the main looper, after onResume returns; it also creates
       // progressDialog, which the checks below dismiss.
       h.postDelayed(new Runnable() {
           @Override
           public void run() {

               progressDialog= ProgressDialog.show(MainActivity.this,"Aguarde","Conectando...");

               try {
                   if(wifiManager.isWifiEnabled()){
                       List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                       for(WifiConfiguration item : list){
                           if(item.SSID!=null && item.SSID.equals("\"" + ssid + "\"")) {
                               //desconecta da rede atual
                               wifiManager.disconnect();
                               //conecta na rede referente ao item da lista
                               wifiManager.enableNetwork(item.networkId, true);
                               // enableNetwork with true disables the other networks, and
                               // reconnect then asks the manager to associate with the chosen one.
                               wifiManager.reconnect();
                               //store the networkid!
                               rede=item.networkId;
                               break;
                           }
                       }
                   }
               }catch (Exception e){
                   e.printStackTrace();
                   Toast.makeText(getApplicationContext(), "ERRO NA CONEXÃO, REINICIE A APLICAÇÃO.", Toast.LENGTH_LONG).show();
               }
           }
       },100);

        // Polls the connection at 3 s, 6 s and 11 s after the call (3000, then 3000 more, then
        // 5000 more). progressDialog already exists by then because the 100 ms task runs first.
        // Only a miss on the third check reports an error and removes the network.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (retornaSsid(ssid)){
                   progressDialog.dismiss();
                } else{
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(retornaSsid(ssid)){
                                progressDialog.dismiss();
                            }else {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(retornaSsid(ssid)){
                                            progressDialog.dismiss();
                                        }else{
                                            Toast.makeText(getApplicationContext(), "ERRO NA CONEXÃO, REINICIE A APLICAÇÃO.", Toast.LENGTH_LONG).show();
                                            progressDialog.dismiss();
                                            removeDesconecta();
                                        }
                                    }
                                },5000);
                            }
                        }
                    },3000);
                }
            }
        },3000);
    }

    public boolean retornaSsid(){
        String re="";
        WifiManager wifiManager= (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wifiManager!=null){
            WifiInfo info=wifiManager.getConnectionInfo();
            re=info.getSSID();
        }
        // When the manager is null, re stays empty and can never equal a quoted name of at least
        // two characters, so the result is false.
        return re.equals("\"" + ssid + "\"");
    }
    /**
     * Same check against the given name instead of the field; the callers here pass ssid, so both
     * overloads compare the same value.
     */
    public boolean retornaSsid(String rede){
        String re="";
        WifiManager wifiManager= (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wifiManager!=null){
            WifiInfo info=wifiManager.getConnectionInfo();
            re=info.getSSID();
        }
        return re.equals("\"" + rede + "\"");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: the seeded 1999 shows the warning and hides the operate button, while 2000 or
        // above goes on to the network setup.
        if (Integer.parseInt(numeroRede)<2000){
            operar.setVisibility(View.INVISIBLE);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Atenção").setMessage("Esse deve ser seu primeiro acesso, modifique o identificador de rede no menu Ajustes de App!").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alerta = builder.create();

            alerta.show();

        }else {
            //atualiza as confs do SSID na lista;
            addWifiConfs();
            //se não pertence a rede correta;
            if(!retornaSsid()) {
                conectar();

            }else rede=wifiManager.getConnectionInfo().getNetworkId();
        }
    }

    /**
     * Removes the network whose id was last stored in rede by conectar or onResume; -1 removes none.
     */
    public void removeDesconecta(){
        wifiManager.disconnect();
        wifiManager.removeNetwork(rede);
    }


}
