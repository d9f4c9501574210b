/*
 * Drives one serial port for a Modbus screen. The port is looked up, opened at 8N1 without flow
 * control and, for reading, this object registers as the port listener and starts its own thread.
 * serialEvent appends each incoming byte to a hex buffer and a character buffer and zeroes an idle
 * counter. run ticks every 100 ms, issues the screen's periodic requests and, after about half a
 * second of silence, hands both buffers to the screen and replaces them. Sending shows the bytes
 * as hex on the screen and writes them; Escrita decides whether reading setup or sending is
 * allowed.
 */
package modbus.serial;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import modbus.UI.ModBusUI;

public class SerialComun implements Runnable, SerialPortEventListener {

    /**
     * Snapshots of the hex and character receive buffers taken at flush time, emptied again right
     * after being passed to the screen.
     */
    public String Dadoslidos;
    public String Dadoslidos1;

    /**
     * Null until set_screen; run and EnviarUmaString both use it.
     */
    ModBusUI screen_modbus;

    public int nodeBytes;
    // Canal serial
    private int baudrate;
    /**
     * Milliseconds that open waits if another application holds the port.
     */
    private int timeout;
    private CommPortIdentifier cp;
    private SerialPort porta;
    private OutputStream saida;
    private InputStream entrada;
    private Thread threadLeitura;
    // Booleans que identificam a porta
    private boolean IDPortaOK;
    private boolean PortaOK;
    /**
     * Only Escrita is tested: LerDados acts only while it is false, and EnviarUmaString ends the
     * process when it is false.
     */
    private boolean Leitura;
    private boolean Escrita;
    // A porta selecionada
    private String Porta;
    /**
     * Runs both as the sleep-driven loop in run and as the port listener in serialEvent; the
     * counters and buffers shared by both threads are guarded by this object's lock.
     */
    private int qtd_parc = 0;
    private int qtd_lote = 0;
    protected String peso;

    /**
     * CHECK becomes true on the first received byte and nothing here clears it; STOP ends the run
     * loop.
     */
    public boolean CHECK = false, STOP = false, SEND = false, ALTER = true;

    // Buffers de recepção da UART
    StringBuffer bufferLeitura = new StringBuffer();
    /**
     * bufferLeitura holds each byte as two lowercase hex digits plus a space, bufferLeitura1 the
     * same bytes as chars; both are replaced under this object's lock.
     */
    StringBuffer bufferLeitura1 = new StringBuffer();
    /**
     * Idle ticks since the last byte: serialEvent sets 0, run counts to 5, flushes, then parks it
     * at 10 until new data arrives. Starting at 6 means nothing is flushed before the first byte.
     */
    public int serial_timeout = 6;
    /**
     * Bytes received since the last flush, used for tracing and reset at each flush.
     */
    public int contador;

    //SNMP
    public int contador_SEC = 0;
    public int contador_timeout_sec = 0;

    /**
     * Construtor setando as váriaveis Porta,baudrate,timeout
     */
    public SerialComun(String p, int b, int t) {
        Porta = p;
        baudrate = b;
        timeout = t;
    }

    /*
     * Seta a id da porta
     */
    public void ObterIdDaPorta() {
        // Must run before AbrirPorta, which uses cp; a failure ends the process with status 1.
        try {
            cp = CommPortIdentifier.getPortIdentifier(Porta);
            if (cp == null) {
                System.out.println("Erro na porta");
                IDPortaOK = false;
                System.exit(1);
            }
            IDPortaOK = true;
        } catch (Exception e) {
            System.out.println("Erro obtendo ID da porta: " + e);
            IDPortaOK = false;
            System.exit(1);
        }
    }

    /*
     * Habilita a escrita na porta
     */
    public void HabilitarEscrita() {
        Escrita = true;
        Leitura = false;
    }

    /**
     * Medoto setando a variavel leitura para true
     */
    public void HabilitarLeitura() {
        Escrita = false;
        Leitura = true;
    }

    /*
     * Abre a porta e aplica as configurações
     */
    public boolean AbrirPorta() {
        try {
            // Opens under the owner name "SerialComLeitura", then sets 8 data bits, 1 stop bit, no
            // parity and no flow control.
            porta = (SerialPort) cp.open("SerialComLeitura", timeout);
            PortaOK = true;
            porta.setSerialPortParams(baudrate, porta.DATABITS_8, porta.STOPBITS_1, porta.PARITY_NONE);
            porta.setFlowControlMode(porta.FLOWCONTROL_NONE);
            System.out.println("Porta aberta");
            return true;
        } catch (Exception e) {
            PortaOK = false;
            System.out.println("Erro abrindo comunicação: " + e);
            return false;
        }
    }

    /*
     * Prepara a leitura da porta e inicia a thread de leitura
     */
    public void LerDados() {
        // Registers this object as listener and enables DATA_AVAILABLE, so serialEvent starts
        // firing, then runs run on a new thread.
        if (!Escrita) {
            try {
                entrada = porta.getInputStream();
            } catch (Exception e) {
                System.out.println("Erro de stream: " + e);
                System.exit(1);
            }

            try {
                porta.addEventListener(this);
            } catch (Exception e) {
                System.out.println("Erro de listener: " + e);
                System.exit(1);
            }

            porta.notifyOnDataAvailable(true);

            try {
                threadLeitura = new Thread(this);
                threadLeitura.start();
            } catch (Exception e) {
                System.out.println("Erro de Thread: " + e);
            }
        }
    }

    /**
     * Envia uma String para serial
     */
    public void EnviarUmaString(byte[] buf_send, int lenght) {

        // buf_send must hold at least lenght bytes; the first lenght are copied and written in one
        // call. The screen shows the hex text before the Escrita check, so it appears even when
        // the process then exits.
        byte[] buf = new byte[lenght];

        for (int c = 0; c < lenght; c++) {
            buf[c] = buf_send[c];
        }
        StringBuilder bufferEscrita = new StringBuilder();

        for (int c = 0; c < lenght; c++) {

            // Pads to two digits, so 0x0A shows as "0a "; & 0xff turns byte -1 into 255, shown as
            // "ff".
            if ((buf[c] & 0xff) < 16) {
                bufferEscrita.append("0" + Integer.toHexString(buf[c] & 0xff) + " ");
            } else {
                bufferEscrita.append(Integer.toHexString(buf[c] & 0xff) + " ");

            }
        }

        String Dadoaenviar = bufferEscrita.toString();
        System.out.print("Teste     " + Dadoaenviar + "\n");
        screen_modbus.set_transmitted(Dadoaenviar);
        // Envia a string pela porta COM

        if (Escrita) {
            try {
                // Fetched on every send; if this throws, saida keeps its previous value and the
                // write below uses it.
                saida = porta.getOutputStream();
                System.out.println("FLUXO OK!");
            } catch (Exception e) {
                System.out.println("Erro.STATUS: " + e);
            }

            try {

                System.out.println("Enviando um byte para " + Porta);

                StringBuilder teste = new StringBuilder();

                for (int c = 0; c < lenght; c++) {
                    // Logs signed decimals, so 0xFF prints as -1.
                    teste.append(buf[c] + " ");
                }

                System.out.print("Teste_BUF " + teste + "\n");

                saida.write(buf);

                saida.flush();
            } catch (Exception e) {
                System.out.println("Houve um erro durante o envio. ");
                System.out.println("STATUS: " + e);
            }
        } else {
            System.exit(1);
        }
    }

    /*
     * Laço periódico: envia os pedidos SNMP e repassa os dados recebidos à tela
     */
    @Override
    public void run() {
        System.out.println("Thread_run");
        while (!STOP) {
            System.out.println("thread");
            try {

                // This sleep is the tick for every counter in the loop.
                Thread.sleep(100);
                screen_modbus.envia_BOOT();

                // Step 0 sends ST6 and clears receive_sec; steps then pause until the screen sets
                // it again or 25 ticks (about 2.5 s) pass. Step 2 sends the 0x83 request, and
                // after step 15 the cycle restarts.
                if (screen_modbus.hab_SEC) {

                    if (screen_modbus.receive_sec) {

                        switch (contador_SEC) {
                            case 0:
                                // Get ST 
                                screen_modbus.send_SNMP("P", "ST6", "");
                                screen_modbus.receive_sec = false;
                                break;
                            case 2:
                                // Get Available
                                screen_modbus.send_data((byte) 0x83, (byte) 0x00, (byte) 0, 0, 0, 0);
                                break;
                        }

                        if (contador_SEC >= 15) {
                            contador_SEC = 0;
                            contador_timeout_sec = 0;
                        } else {
                            contador_SEC++;
                        }

                    } else {

                        contador_timeout_sec++;

                        if (contador_timeout_sec == 25) {
                            contador_timeout_sec = 0;
                            screen_modbus.receive_sec = true;
                        }

                    }

                }

                System.out.println("Evento BOOT");
                screen_modbus.set_recebendo_red();
                // Faz a transferencia
                synchronized (this) {
                    if (serial_timeout < 5) {
                        serial_timeout++;
                        continue;
                    }
                    // Trace: a byte sets 0, five ticks raise it to 5, the sixth tick flushes and
                    // parks it at 10, which neither branch touches.
                    if (serial_timeout == 5) {
                        Dadoslidos = new String(bufferLeitura);
                        Dadoslidos1 = new String(bufferLeitura1);
                        System.out.print("Dados recebidos " + Dadoslidos + '\n');
                        System.out.print("Dados recebidos " + Dadoslidos1 + '\n');
                        screen_modbus.set_received(Dadoslidos, Dadoslidos1);
                        bufferLeitura = new StringBuffer();
                        bufferLeitura1 = new StringBuffer();
                        Dadoslidos = new String();
                        Dadoslidos1 = new String();
                        serial_timeout = 10;
                        contador = 0;
                    }
                }
            } catch (Exception e) {
                System.out.println("Erro de Thred: " + e);
            }
        }
    }

    /*
     * Leitura dos dados
     */
    public synchronized void serialEvent(SerialPortEvent ev) {

        int novoDado = 0;

        System.out.println("Evento Serial");
        serial_timeout = 0;

        switch (ev.getEventType()) {
            case SerialPortEvent.DATA_AVAILABLE:
                try {
                    // read returns one byte as 0..255, so the hex formatting below needs no mask.
                    novoDado = entrada.read();
                    contador++;
                    bufferLeitura1.append((char) novoDado);
                    System.out.println("Dado recebido " + (char) novoDado + contador + "\n");
                    CHECK = true;

                    // Pads single digits, so 5 becomes "05 ".
                    if (novoDado < 16) {
                        bufferLeitura.append("0" + Integer.toHexString(novoDado) + " ");
                        System.out.println("Numero" + contador);
                    } else {
                        bufferLeitura.append(Integer.toHexString(novoDado) + " ");
                        System.out.println("Letra" + contador);
                    }
                } catch (IOException ioe) {
                    System.out.println("Erro de leitura serial: " + ioe);
                }

                break;
        }
    }

    /*
     * Fecha a serial COM
     */
    public void FecharCom() {

        // Failure is only logged; the run thread keeps going until stop_thread.
        try {

            porta.close();
            System.out.println("Porta Fechada");

        } catch (Exception e) {
            System.out.println("Erro fechando porta: " + e);
        }

    }

    public boolean check_port() {
        // True once any byte has arrived since construction.
        return CHECK;
    }

    /*
     * Configura as quantidades de lotes
     */
    public void set_qtd_lote(int ql) {
        qtd_lote = ql;
    }

    /*
     * Thread stop
     */
    public void stop_thread() {
        // run sees this at the top of its next pass, after the current tick finishes.
        STOP = true;
    }

    public void set_screen(ModBusUI mb) {
        // Must precede LerDados and any send; a null screen in run is caught and retried every
        // tick, while in EnviarUmaString it propagates.
        screen_modbus = mb;
    }

}
