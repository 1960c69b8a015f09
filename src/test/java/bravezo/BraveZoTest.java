/*
 * Checks that BraveZo.sendMail delivers mail through an in-memory GreenMail SMTP server, and that
 * it returns false when something it needs is missing. Each test builds a JJMailProperties with
 * properties(...), which points at the rule's server, calls sendMail, and then inspects what the
 * server received. The file(...) helper writes fixture files into a temporary folder.
 * assertInlineImageAndAttachment checks the multipart layout that the two tests with images and
 * attachments share. The rule gives each test its own server, so received counts start at zero in
 * every test.
 */
package bravezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

public class BraveZoTest {
    
    /**
     * The server knows only the account usuario/clave, so a send with any other password must be
     * refused, as the wrongPassword case expects.
     */
    @Rule
    public final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP)
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("usuario", "clave"));
    
    /**
     * Each test gets an empty directory that JUnit deletes afterwards, so fixture files never leak
     * between tests.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    
    /**
     * Propiedades de conexión con el servidor GreenMail del test
     */
    private JJMailProperties properties(String password) {
        // The port is read from the running rule server because test ports differ from the
        // standard SMTP port. The password is a parameter so tests can pass a wrong one or null;
        // both boolean flags stay true.
        return new JJMailProperties("localhost", true, String.valueOf(greenMail.getSmtp().getPort()), true, "usuario", password);
    } //end properties(...)
    
    /**
     * Crea un archivo con el contenido dado dentro de la carpeta temporal
     */
    private File file(String name, String content) throws Exception {
        File file = new File(folder.getRoot(), name);
        // This creates nested directories such as paquete/images first; without it Files.write
        // would fail for a nested name.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    } //end file(...)
    
    /**
     * Comprueba que tras el cuerpo llegan solo la imagen incrustada y el archivo anexo
     */
    private void assertInlineImageAndAttachment(MimeMultipart multipart, String contentId, String fileName, String content) throws Exception {
        // The expected layout is body at 0, inline image at 1 and attachment at 2. A count of
        // exactly 3 proves nothing else was added, such as a part for the template's missing
        // image.
        assertEquals(3, multipart.getCount());
        assertEquals(contentId, multipart.getBodyPart(1).getHeader("Content-ID")[0]);
        assertEquals(fileName, multipart.getBodyPart(2).getFileName());
        assertEquals(content, multipart.getBodyPart(2).getContent());
    } //end assertInlineImageAndAttachment(...)
    
    @Test
    public void sendsMessageToOneRecipient() throws Exception {
        JJMailProperties properties = properties("clave");
        properties.setAddress("uno@example.com");
        properties.setSubject("Asunto");
        properties.setMessage("Hola mundo");
        
        // sendMail reports failure by returning false, so success is asserted on its result.
        assertTrue(new BraveZo().sendMail(properties));
        
        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("Asunto", received[0].getSubject());
        assertEquals("uno@example.com", received[0].getRecipients(Message.RecipientType.TO)[0].toString());
        // Even a plain-text message arrives as a MimeMultipart whose first part carries the text.
        BodyPart body = ((MimeMultipart) received[0].getContent()).getBodyPart(0);
        assertTrue(body.isMimeType("text/plain"));
        assertEquals("Hola mundo", body.getContent());
        
        // This is a second send in the same test, with no username, no password and auth off. The
        // count must reach 2 because the first message is still stored on the same server.
        JJMailProperties noLogin = properties(null);
        noLogin.setUsername(null);
        noLogin.setAuth(false);
        noLogin.setAddress("uno@example.com");
        noLogin.setMessage("Sin autenticación");
        assertTrue(new BraveZo().sendMail(noLogin));
        assertEquals(2, greenMail.getReceivedMessages().length);
    } //end sendsMessageToOneRecipient()
    
    @Test
    public void sendsMessageToSeveralRecipients() throws Exception {
        JJMailProperties properties = properties("clave");
        // The list setter, addAddress and the array setter are used in turn, and each of the three
        // addresses must receive the message. The test therefore requires that the array overload
        // not drop the addresses set earlier.
        properties.setAddresses(new ArrayList<>(Arrays.asList("uno@example.com")));
        properties.addAddress("dos@example.com");
        properties.setAddresses(new String[] {"tres@example.com"});
        properties.setSubject("Varios");
        properties.setMessage("Hola a todos");
        
        assertTrue(new BraveZo().sendMail(properties));
        
        for(String address : new String[] {"uno@example.com", "dos@example.com", "tres@example.com"})
            assertEquals(1, greenMail.getManagers().getImapHostManager().getInbox(greenMail.getUserManager().getUserByEmail(address)).getMessageCount());
    } //end sendsMessageToSeveralRecipients()
    
    @Test
    public void sendsTemplatePackage() throws Exception {
        // The fixture has an image that exists (logo.png), placeholders, a newline inside the
        // text, and a reference to images/falta.png, which is never created.
        File index = file("paquete/index.html", "<html><body><img src=\"images/logo.png\">"
                + "<p>Hola #NOMBRE#, tu codigo\nes #CODIGO#, pagas {PRECIO}</p><img src=\"images/falta.png\"></body></html>");
        file("paquete/images/logo.png", "PNG");
        file("paquete/attachments/factura.txt", "Factura");
        
        JJMailProperties properties = properties("clave");
        properties.setAddress("uno@example.com");
        properties.setSubject("Plantilla");
        properties.setTemplate(index);
        properties.replace("#NOMBRE#", "Ana");
        properties.replace("#CODIGO#", "1234");
        // The braces and dollar sign are special in regular expressions and replacement strings;
        // the assertion below needs them to come out literally.
        properties.replace("{PRECIO}", "$10");
        
        assertTrue(new BraveZo().sendMail(properties));
        
        MimeMultipart multipart = (MimeMultipart) greenMail.getReceivedMessages()[0].getContent();
        BodyPart body = multipart.getBodyPart(0);
        String html = (String) body.getContent();
        assertTrue(body.isMimeType("text/html"));
        // The src of an existing image must become cid: plus its file name, while the missing
        // image's src is checked below to stay unchanged.
        assertTrue(html.contains("<img src=\"cid:logo.png\">"));
        // (?s) lets .* cross line breaks, and \\s+ accepts the newline between codigo and es
        // however it is kept.
        assertTrue(html.matches("(?s).*Hola Ana, tu codigo\\s+es 1234, pagas \\$10.*"));
        assertTrue(html.contains("<img src=\"images/falta.png\">"));
        // factura.txt, found under attachments next to the template, is sent as an attachment. The
        // logo's Content-ID is its file name in angle brackets.
        assertInlineImageAndAttachment(multipart, "<logo.png>", "factura.txt", "Factura");
    } //end sendsTemplatePackage()
    
    @Test
    public void sendsOwnInlineImagesAndAttachments() throws Exception {
        JJMailProperties properties = properties("clave");
        properties.setAddress("uno@example.com");
        properties.setSubject("Anexos");
        // Here the caller writes the cid: reference itself, and setHtml(true) makes the body
        // text/html. The file in domImages becomes the inline part whose Content-ID matches that
        // reference.
        properties.setMessage("<p>Foto: <img src=\"cid:foto.png\"></p>");
        properties.setHtml(true);
        properties.setDomImages(new ArrayList<>(Arrays.asList(file("foto.png", "PNG"))));
        properties.setAttachments(new ArrayList<>(Arrays.asList(file("nota.txt", "Nota"))));
        
        assertTrue(new BraveZo().sendMail(properties));
        
        MimeMultipart multipart = (MimeMultipart) greenMail.getReceivedMessages()[0].getContent();
        assertTrue(multipart.getBodyPart(0).isMimeType("text/html"));
        assertInlineImageAndAttachment(multipart, "<foto.png>", "nota.txt", "Nota");
    } //end sendsOwnInlineImagesAndAttachments()
    
    @Test
    public void refusesToSendWithoutWhatItNeeds() throws Exception {
        BraveZo braveZo = new BraveZo();
        
        // The four cases are a null username with auth still on, a wrong password, no message and
        // no recipient. The count of 0 at the end proves that none of them delivered anything.
        JJMailProperties noCredentials = properties("clave");
        noCredentials.setUsername(null);
        noCredentials.setAddress("uno@example.com");
        noCredentials.setMessage("Hola");
        assertFalse(braveZo.sendMail(noCredentials));
        
        JJMailProperties wrongPassword = properties("otra");
        wrongPassword.setAddress("uno@example.com");
        wrongPassword.setMessage("Hola");
        assertFalse(braveZo.sendMail(wrongPassword));
        
        JJMailProperties noMessage = properties("clave");
        noMessage.setAddress("uno@example.com");
        assertFalse(braveZo.sendMail(noMessage));
        
        JJMailProperties noRecipient = properties("clave");
        noRecipient.setMessage("Hola");
        assertFalse(braveZo.sendMail(noRecipient));
        
        assertEquals(0, greenMail.getReceivedMessages().length);
    } //end refusesToSendWithoutWhatItNeeds()
    
    @Test
    public void eachSendUsesItsOwnServer() throws Exception {
        // dynamicPort puts this server on a port other than the rule's, so both can run together;
        // finally stops it even when an assertion fails.
        GreenMail otherServer = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        otherServer.withConfiguration(GreenMailConfiguration.aConfig().withUser("usuario", "clave"));
        otherServer.start();
        
        try {
            JJMailProperties first = properties("clave");
            first.setAddress("uno@example.com");
            first.setMessage("Primero");
            assertTrue(new BraveZo().sendMail(first));
            
            JJMailProperties second = properties("clave");
            // Only the port differs from the first send, yet each server receives exactly one
            // message. Each sendMail call must therefore connect using its own properties rather
            // than reuse an earlier connection.
            second.setPort(String.valueOf(otherServer.getSmtp().getPort()));
            second.setAddress("dos@example.com");
            second.setMessage("Segundo");
            assertTrue(new BraveZo().sendMail(second));
            
            assertEquals(1, greenMail.getReceivedMessages().length);
            assertEquals(1, otherServer.getReceivedMessages().length);
        } finally {
            otherServer.stop();
        } //end try
    } //end eachSendUsesItsOwnServer()
    
    @Test
    public void showsLibraryInformation() {
        // Both classes' info() output must start with the same library header.
        assertTrue(new BraveZo().info().startsWith("* BraveZo: Version 1.0"));
        assertTrue(new JJMailProperties().info().startsWith("* BraveZo: Version 1.0"));
    } //end showsLibraryInformation()
    
} //end class BraveZoTest
