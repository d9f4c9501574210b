/*
 * Integration tests that drive the real window and SerialComun against an echo script serving a
 * serial path. Setup starts the script and waits for the path to appear. It then registers the
 * path with RXTX before the window is built, so the constructor's port enumeration lists it, and
 * opens it with the Abrir button. Teardown closes the port if it is still open, disposes of the
 * window and kills the script. UI actions run on the event thread through na_tela, and
 * asynchronous results are polled with espera.
 */
package modbus.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.util.function.Supplier;

import javax.swing.DefaultComboBoxModel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A tela e a SerialComun reais, abertas na porta do dispositivo de eco (stubs/echo-device.sh).
 */
public class ModBusUITest {

    static final String PORTA = "/tmp/ttyModbusTeste";

    Process dispositivo;
    ModBusUI tela;

    @Before
    public void abrir() throws Exception {
        dispositivo = new ProcessBuilder("stubs/echo-device.sh", PORTA).start();
        assertTrue(espera(() -> new File(PORTA).exists()));
        // Must be set before ModBusUI is constructed, because the constructor enumerates ports
        // only once.
        System.setProperty("gnu.io.rxtx.SerialPorts", PORTA);
        na_tela(() -> {
            tela = new ModBusUI();
            tela.setVisible(true);
        });
        assertTrue(((DefaultComboBoxModel<String>) tela.porta.getModel()).getIndexOf(PORTA) >= 0);
        na_tela(() -> {
            tela.porta.setSelectedItem(PORTA);
            tela.abrir.doClick();
        });
    }

    @After
    public void fechar() throws Exception {
        na_tela(() -> {
            // Guarded because a test may already have closed the port, and fechar_porta
            // dereferences serial.
            if (tela.serial != null) {
                tela.fechar.doClick();
            }
            tela.dispose();
        });
        dispositivo.destroy();
        // Waiting for the script to exit keeps it from still holding the path when the next test
        // starts another one.
        dispositivo.waitFor();
    }

    @Test
    public void enviar_mostra_o_quadro_e_o_eco() throws Exception {
        String[] valores = {"1", "3", "0", "0", "0x0A", "0"};
        na_tela(() -> {
            for (int i = 0; i < valores.length; i++) {
                tela.campos[i].setText(valores[i]);
            }
            tela.enviar.doClick();
        });
        // The fields 1, 3, 0, 0, 0x0A, 0 become 01 03 00, then 00 00, 00 0A and 00 00, then the
        // two CRC bytes. The echo returns the same bytes, so the received field must match.
        String quadro = "01 03 00 00 00 00 0a 00 00 67 77 ";
        assertEquals(quadro, tela.transmitido.getText());
        assertTrue(espera(() -> quadro.equals(tela.recebido.getText())));
    }

    @Test
    public void sec_envia_ST6() throws Exception {
        long inicio = System.currentTimeMillis();
        na_tela(() -> tela.sec.doClick());
        assertTrue(espera(() -> "50 53 54 36 ".equals(tela.transmitido.getText())));
        // Sem resposta, só o timeout de 2,5 s enviaria ST6: a primeira consulta sai logo
        assertTrue(System.currentTimeMillis() - inicio < 1500);
        // O eco é a resposta, e libera o pedido seguinte antes do timeout
        assertTrue(espera(() -> tela.transmitido.getText().startsWith("83 ")));
        assertTrue(System.currentTimeMillis() - inicio < 2000);
    }

    @Test
    public void boot_envia_uma_vez() throws Exception {
        na_tela(() -> tela.boot.doClick());
        // Enviado a cada passagem, o eco nunca fecharia um quadro de só cinco bytes
        assertTrue(espera(() -> "50 42 4f 4f 54 ".equals(tela.recebido.getText())));
        assertEquals("50 42 4f 4f 54 ", tela.transmitido.getText());
    }

    @Test
    public void abrir_de_novo_reabre_a_porta() throws Exception {
        na_tela(() -> tela.abrir.doClick());
        assertEquals("Porta aberta", tela.status.getText());
    }

    @Test
    public void campo_invalido_nao_envia() throws Exception {
        na_tela(() -> {
            tela.campos[4].setText("dez");
            tela.enviar.doClick();
        });
        assertEquals("Valor inválido", tela.status.getText());
        // The decode failure returns before send_data, so the transmitted field stays empty.
        assertEquals("", tela.transmitido.getText());
    }

    @Test
    public void depois_de_fechar_nada_e_enviado() throws Exception {
        na_tela(() -> {
            tela.fechar.doClick();
            tela.enviar.doClick();
        });
        assertEquals("Nenhuma porta aberta", tela.status.getText());
        na_tela(() -> {
            // With no port open, the BOOT request stays pending and nothing consumes it.
            tela.boot.doClick();
            // Paints RX green so the check below can see whether anything repaints it.
            tela.set_received("", "");
        });
        Thread.sleep(1000);
        assertEquals("", tela.transmitido.getText());
        // A thread de leitura pinta o RX de vermelho a cada passagem enquanto corre
        assertEquals(Color.GREEN, tela.rx.getBackground());
    }

    static void na_tela(Runnable r) throws Exception {
        // invokeAndWait blocks until the action finishes on the event thread, so the assertions
        // that follow see its direct effects.
        SwingUtilities.invokeAndWait(r);
    }

    static boolean espera(Supplier<Boolean> condicao) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, then checks once more so the final
        // state decides the result.
        for (int i = 0; i < 500 && !condicao.get(); i++) {
            Thread.sleep(10);
        }
        return condicao.get();
    }
}
