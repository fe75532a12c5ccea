#!/usr/bin/env python3
"""Stand-in for the machine's control board, a device that no machine here has; it is not rebuilt.

It answers the app's UDP frames on this machine, so that the hour meter (MenuAjustes) and the
control screen (TelaOperar) run with the app's board address set to 127.0.0.1
(-Dplaca.endereco=127.0.0.1). The app sends to port 5554 from its own port 5554, which it holds
while it sends, so this stand-in reads the datagrams addressed to port 5554 off a raw UDP socket
(run it as root) and answers to the sender's port 6554 about 30 ms later.

    python3 stubs/placa.py [HORAS MINUTOS [ESTADO]]

To 99,96,... it answers 99,96,H,M from its hour meter, which starts at HORAS and MINUTOS (default 0)
and runs on while the stand-in runs. To 20,10,... it answers 20,11,ESTADO,1, where ESTADO is the
eight status fields in the order TelaOperar.atualizachegou reads them: platform limit switches,
puller limit switches, safety button, emergency button, barrier, voltage, valve, box stack (default
0,0,1,1,1,1,1,1, all normal). An ESTADO of other than eight fields is the board's error reply and is
sent as it is (1 for a busy board, 999,999 for a failed link). It prints each frame and its reply.
"""
import socket
import sys
import time

horas, minutos = (int(a) for a in sys.argv[1:3]) if len(sys.argv) > 2 else (0, 0)
estado = sys.argv[3] if len(sys.argv) > 3 else "0,0,1,1,1,1,1,1"
inicio = time.time()

leitor = socket.socket(socket.AF_INET, socket.SOCK_RAW, socket.IPPROTO_UDP)
resposta = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
while True:
    pacote, (origem, _) = leitor.recvfrom(65535)
    udp = (pacote[0] & 0x0F) * 4
    if int.from_bytes(pacote[udp + 2:udp + 4], "big") != 5554:
        continue
    quadro = pacote[udp + 8:].decode("ascii", "replace")
    if quadro.startswith("99,96,"):
        total = horas * 60 + minutos + int(time.time() - inicio) // 60
        envio = "99,96,%d,%d" % (total // 60, total % 60)
    elif quadro.startswith("20,10,"):
        envio = "20,11,%s,1" % estado if estado.count(",") == 7 else estado
    else:
        envio = None
    print(quadro, "->", envio, flush=True)
    if envio:
        time.sleep(0.03)
        resposta.sendto(envio.encode(), (origem, 6554))
