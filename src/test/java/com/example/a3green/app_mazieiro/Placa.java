package com.example.a3green.app_mazieiro;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Runs stubs/placa.py, the stand-in board, for one test and keeps the frames it prints. */
class Placa implements AutoCloseable {

    /**
     * The reader thread appends to this list while tests read or clear it, so any iteration must
     * hold the list's lock.
     */
    final List<String> linhas = Collections.synchronizedList(new ArrayList<>());
    private final Process processo;

    Placa(String... argumentos) throws Exception {
        List<String> comando = new ArrayList<>(List.of("python3", "stubs/placa.py"));
        comando.addAll(List.of(argumentos));
        // stderr is merged so that script errors also land in linhas.
        processo = new ProcessBuilder(comando).redirectErrorStream(true).start();
        Thread leitor = new Thread(() -> {
            try (BufferedReader saida = new BufferedReader(new InputStreamReader(processo.getInputStream()))) {
                for (String linha; (linha = saida.readLine()) != null; ) linhas.add(linha);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // As a daemon, a reader still blocked on the pipe cannot keep the JVM alive.
        leitor.setDaemon(true);
        leitor.start();
        // The half-second pause gives the script time to start before the test sends anything.
        Thread.sleep(500);
    }

    /** Whether the board got this frame, waiting up to a second for its line. */
    boolean recebeu(String quadro) throws InterruptedException {
        // Up to 100 polls 10 ms apart, about one second of real time.
        for (int i = 0; i < 100; i++) {
            synchronized (linhas) {
                // A received frame is logged as the frame followed by " ->", so the prefix match
                // ignores the rest of the line.
                for (String linha : linhas) if (linha.startsWith(quadro + " ->")) return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    @Override
    public void close() throws Exception {
        processo.destroy();
        processo.waitFor();
    }
}
