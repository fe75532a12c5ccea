/*
 * Settings screen that edits the number stored in row 1 of the rede table and shows hours and
 * minutes read from a board over UDP. Half a second after onCreate it sends a fixed request
 * through SendData and client, parses the reply in atualizachegou into the two text views, then
 * closes the sockets. The exit button saves the typed number through Crud, forgets the Wi-Fi
 * network built from the previously stored number, and finishes. The next MainActivity start then
 * builds the new network name.
 */
package com.example.a3green.app_mazieiro;

import Banco.Crud;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

public class MenuAjustes extends Activity {


    //interface de rede
    WifiManager wifiManager;

    TextView txthoras, txtminutos;
    EditText numerorede;

    Cursor cursorRede;
    Button sair;

    String[] separa;
    String dadoEnvio="99,96,1,C";
    String sttr = null;
    String recebido = null;
    /**
     * The target host can be overridden through the placa.endereco system property.
     */
    String Address = System.getProperty("placa.endereco", "192.168.4.1");
    byte[] send_data = new byte[64];
    byte[] receiveData;
    DatagramPacket send_packet;
    DatagramPacket receivePacket;
    InetAddress IPAddress;
    String ssid="NORVEX";
    /**
     * Requests leave from and go to portasmart; replies are awaited on portaplaca.
     */
    private int portasmart = 5554; // Porta
    private int portaplaca = 6554; // Porta
    int hr, minutos, rede=-1;
    String numeroString;
    String res;
    private DatagramSocket smart_socket;
    private DatagramSocket placa_socket;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_ajustes);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Lets client's blocking UDP calls, run from the delayed task below on the main thread,
        // pass without StrictMode rejecting them.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        final Crud crud= new Crud(getBaseContext());

        numerorede=findViewById(R.id.edit_numero_rede);

        cursorRede=crud.pesquisaRede(1);

        // Shows the stored number as text; relies on pesquisaRede leaving the cursor on row 1.
        numerorede.setText(cursorRede.getString(cursorRede.getColumnIndex("numero")));
        cursorRede.close();

        txthoras=findViewById(R.id.txt_horas);
        txtminutos=findViewById(R.id.txt_minutos);

        // The delay lets onCreate finish first, but the exchange still blocks the main thread for
        // up to the 500 ms receive timeout. fechaSocket then closes whatever client left open.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                atualizaString();
                fechaSocket();
            }
        }, 500);

        wifiManager= (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        numeroString= numerorede.getText().toString();
        // Fixed at the number loaded here, so the exit button later looks up the old network even
        // after the field is edited. For example, with 2001 stored and 2005 typed, 2005 is saved
        // and the base-plus-2001 network is removed.
        ssid = ssid + numeroString;

        sair = findViewById(R.id.btn_ajustes_sair);

        sair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                numeroString=numerorede.getText().toString();
                // The field must hold an integer; otherwise nothing is saved and the screen stays.
                try {
                    res=crud.alteraRede(1,Integer.parseInt(numeroString));
                } catch (NumberFormatException e) {
                    Toast.makeText(getApplicationContext(), "NÚMERO DE REDE INVÁLIDO!", Toast.LENGTH_LONG).show();
                    return;
                }

                Toast.makeText(getApplicationContext(), res+" ABRA NOVAMENTE O NORVEX!", Toast.LENGTH_LONG).show();

                //modifica SSID da rede e atualiza para conectar no próximo acesso.
                if(wifiManager.isWifiEnabled()){
                    List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                    for(WifiConfiguration item : list){
                        if(item.SSID!=null && item.SSID.equals("\"" + ssid + "\"")) {
                            rede=item.networkId;
                            break;
                        }
                    }
                }
                //Mata a rede para conectar com a nova no próximo acesso;
                wifiManager.disconnect();
                // If no configured network matched, rede keeps its earlier value, which is -1 (no
                // network) on a fresh screen.
                wifiManager.removeNetwork(rede);
                finish();

            }
        });
    }

    private void atualizaString(){
        SendData(dadoEnvio);
        // Reads recebido right after SendData returns; it is null when no reply came within the
        // timeout, and atualizachegou then leaves the views unchanged.
        atualizachegou(recebido);
    }
    private void atualizachegou(String dados){
        if (dados != null) {
            separa = dados.split(",");
            // Needs at least four comma-separated fields and a first field of 99; fields 2 and 3
            // hold hours and minutes.
            if (separa.length > 3 && separa[0].equals("99")) {
                try {
                    // trim also strips the zero chars padding the 64-byte buffer. A reply
                    // 99,x,5,30 leaves field 3 as 30 followed by zero chars, which trims to 30 and
                    // shows as 5 HORAS and 30 MINUTOS.
                    hr = Integer.parseInt(separa[2].trim());
                    minutos = Integer.parseInt(separa[3].trim());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return;
                }
                txthoras.setText(hr+" HORAS");
                txtminutos.setText(minutos+" MINUTOS");
            }
        }
    }

    private void client() throws IOException {
        // Cleared first so a failed exchange leaves null rather than an older reply.
        recebido = null;
        try {
            //Envia dados para a placa eletrônica

            smart_socket = new DatagramSocket(portasmart);

            IPAddress = InetAddress.getByName(Address);
            smart_socket.setReuseAddress(true);
            send_data = sttr.getBytes();
            send_packet = new DatagramPacket(send_data, sttr.length(), IPAddress, portasmart);
            smart_socket.send(send_packet);
            smart_socket.close();

            //passa a escutar a porta 6554 e recebe os dados da placa eletrônica.
            receiveData = new byte[64];
            receivePacket = new DatagramPacket(receiveData, receiveData.length);
            placa_socket = new DatagramSocket(portaplaca);
            // receive throws SocketTimeoutException after 500 ms without a datagram. The catch
            // below only prints it, leaving recebido null and placa_socket open for fechaSocket.
            placa_socket.setSoTimeout(500);// 500 ms de timeout
            placa_socket.receive(receivePacket);
            if (receivePacket != null) {
                // Decodes the whole 64-byte buffer rather than just getLength() bytes, so short
                // replies carry trailing zero chars.
                recebido = new String(receivePacket.getData());
            }
            sttr = null;
            receiveData = null;
            placa_socket.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void SendData(String data) {
        // client reads the request from sttr rather than from a parameter, so it must be set
        // first.
        sttr = data;
        try {
            client();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * placa_socket is null if client stopped before the reply; smart_socket is null, and the
     * resulting exception caught, only if client never ran.
     */
    private void fechaSocket() {
        try {
            if (placa_socket != null) placa_socket.close();
            smart_socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed(){
        Toast.makeText(getApplicationContext(), "Pressione o botão 'SAIR' para encerrar!", Toast.LENGTH_SHORT).show();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Releases both ports when the screen stops, so a later exchange can bind them again.
        fechaSocket();
    }
}
