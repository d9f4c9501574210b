/*
 * Swing window for a serial link: the user picks a port and baud rate, opens it through
 * SerialComun, and sends either an 11-byte binary frame built from six typed fields or a short
 * ASCII command. The open SerialComun gets this window through set_screen and reports back through
 * the public set_* methods. The volatile flags carry the SEC checkbox, reply arrival and a pending
 * BOOT request between the Swing event thread and the reader. serial is null whenever no port is
 * open.
 */
package modbus.UI;

import gnu.io.CommPortIdentifier;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import modbus.serial.CRC16;
import modbus.serial.SerialComun;

public class ModBusUI extends JFrame {

    // Lidos e escritos também pela thread de leitura da SerialComun
    public volatile boolean hab_SEC = false;
    public volatile boolean receive_sec = true;
    private volatile boolean pedido_BOOT = false;

    SerialComun serial;

    JComboBox<String> porta = new JComboBox<String>();
    JComboBox<Integer> baud = new JComboBox<Integer>(new Integer[]{9600, 19200, 38400, 57600, 115200});
    JButton abrir = new JButton("Abrir");
    JButton fechar = new JButton("Fechar");
    JTextField[] campos = new JTextField[6];
    JButton enviar = new JButton("Enviar");
    JCheckBox sec = new JCheckBox("SEC");
    JButton boot = new JButton("BOOT");
    JLabel rx = new JLabel("RX");
    JLabel status = new JLabel(" ");
    JTextField transmitido = new JTextField(40);
    JTextField recebido = new JTextField(40);
    JTextField recebido_texto = new JTextField(40);

    public ModBusUI() {
        super("Modbus");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        getContentPane().setLayout(new GridLayout(0, 1));

        Enumeration<?> portas = CommPortIdentifier.getPortIdentifiers();
        while (portas.hasMoreElements()) {
            CommPortIdentifier id = (CommPortIdentifier) portas.nextElement();
            if (id.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                porta.addItem(id.getName());
            }
        }
        // Editable so a port missing from the RXTX enumeration can still be typed in by name.
        porta.setEditable(true);

        JPanel quadro = new JPanel();
        for (int i = 0; i < campos.length; i++) {
            campos[i] = new JTextField("0", 5);
            quadro.add(campos[i]);
        }
        quadro.add(enviar);
        // A JLabel is transparent by default, so without this the red and green backgrounds set
        // later would not show.
        rx.setOpaque(true);

        linha(new JLabel("Porta"), porta, new JLabel("Baud"), baud, abrir, fechar);
        getContentPane().add(quadro);
        linha(sec, boot, rx);
        linha(new JLabel("Transmitido"), transmitido);
        linha(new JLabel("Recebido"), recebido);
        linha(new JLabel("Recebido (texto)"), recebido_texto);
        linha(status);

        abrir.addActionListener(e -> abrir_porta());
        fechar.addActionListener(e -> fechar_porta());
        enviar.addActionListener(e -> enviar_quadro());
        sec.addActionListener(e -> hab_SEC = sec.isSelected());
        boot.addActionListener(e -> pedido_BOOT = true);
        pack();
    }

    private void linha(Component... componentes) {
        JPanel painel = new JPanel();
        for (Component c : componentes) {
            painel.add(c);
        }
        getContentPane().add(painel);
    }

    private void abrir_porta() {
        // Closing first releases the old port before a new SerialComun claims it, so pressing
        // Abrir twice reopens the port instead of holding two handles.
        if (serial != null) {
            fechar_porta();
        }
        serial = new SerialComun((String) porta.getSelectedItem(), (Integer) baud.getSelectedItem(), 2000);
        serial.set_screen(this);
        serial.ObterIdDaPorta();
        if (serial.AbrirPorta()) {
            serial.HabilitarLeitura();
            serial.LerDados();
            serial.HabilitarEscrita();
            status.setText("Porta aberta");
        } else {
            // Dropped on failure so enviar_quadro reports that no port is open rather than writing
            // to an unopened one.
            serial = null;
            status.setText("Erro abrindo a porta");
        }
    }

    private void fechar_porta() {
        serial.stop_thread();
        serial.FecharCom();
        serial = null;
        status.setText("Porta fechada");
    }

    private void enviar_quadro() {
        if (serial == null) {
            status.setText("Nenhuma porta aberta");
            return;
        }
        int[] v = new int[campos.length];
        try {
            for (int i = 0; i < v.length; i++) {
                // Integer.decode takes decimal, 0x or # hex and leading-zero octal, so "10",
                // "0x0A" and "012" all give 10.
                v[i] = Integer.decode(campos[i].getText().trim());
            }
        } catch (NumberFormatException e) {
            status.setText("Valor inválido");
            return;
        }
        // The first three values are cut to their low byte, so 256 becomes 0 and -1 becomes 0xFF;
        // send_data splits each of the last three into two bytes.
        send_data((byte) v[0], (byte) v[1], (byte) v[2], v[3], v[4], v[5]);
    }

    /*
     * Envia o pedido de BOOT marcado pelo botão, uma só vez
     */
    public void envia_BOOT() {
        if (pedido_BOOT) {
            // Cleared before sending so that one click yields one transmission even when this is
            // called repeatedly.
            pedido_BOOT = false;
            send_SNMP("P", "BOOT", "");
        }
    }

    public void send_SNMP(String a, String b, String c) {
        // "P" + "BOOT" + "" gives the five bytes 50 42 4F 4F 54 in the platform charset.
        byte[] buf = (a + b + c).getBytes();
        serial.EnviarUmaString(buf, buf.length);
    }

    /*
     * Quadro de 11 bytes: a, b, c, d, e, f (alto primeiro) e o CRC16 dos 9 primeiros (baixo primeiro)
     */
    public void send_data(byte a, byte b, byte c, int d, int e, int f) {
        // Each int keeps only its low 16 bits, high byte first: the values 1, 3, 0, 0, 10, 0 give
        // 01 03 00 00 00 00 0A 00 00, and the two trailing zeros are overwritten by the CRC.
        byte[] quadro = {a, b, c, (byte) (d >> 8), (byte) d, (byte) (e >> 8), (byte) e, (byte) (f >> 8), (byte) f, 0, 0};
        CRC16 crc = new CRC16();
        crc.update(quadro, 9, 0);
        // For the frame above, the test expects 67 77 in positions 9 and 10.
        System.arraycopy(crc.CRC2(), 0, quadro, 9, 2);
        serial.EnviarUmaString(quadro, 11);
    }

    public void set_recebendo_red() {
        rx.setBackground(Color.RED);
    }

    public void set_transmitted(String hex) {
        transmitido.setText(hex);
    }

    public void set_received(String hex, String texto) {
        recebido.setText(hex);
        recebido_texto.setText(texto);
        rx.setBackground(Color.GREEN);
        // Marks that a reply has arrived, in the flag shared with the reader thread.
        receive_sec = true;
    }
}
