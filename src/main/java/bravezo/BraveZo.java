/*
 * Builds and sends an email over SMTP with JavaMail from the settings held in a JJMailProperties
 * object. sendMail takes the body from an explicit message or, failing that, reads the template
 * file. A body loaded from a template then goes through getImages, getAttachments and replaceTags,
 * and each of them changes the same properties object and returns it. The body, inline images and
 * attachments go into one related multipart, then the recipients and subject are set and the
 * message is sent through an SMTP transport. A send returns true, while exceptions are printed and
 * give false.
 */
package bravezo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class BraveZo {
    
    
    /**
     * Lee un archivo de texto y retorna un String con su contenido
     * @param file
     * @return content
     */
    public String readFile(String file) {
        
        try {
            
            // Each line read loses its terminator, so one newline is appended per line, and the
            // result ends with a newline even if the file's last line had none.
            String content      = "";
            FileReader f        = new FileReader(file);
            BufferedReader b    = new BufferedReader(f);
            String linea;
            
            while((linea = b.readLine()) != null) content += linea + "\n"; 
            
            b.close();
            
            return content;
            
        } catch(Exception e) {
            // Any failure, such as a missing file, yields null instead of an exception, so callers
            // get null rather than text.
            return null;
        }
        
    } //end readFile(...)
    
    /**
     * Busca las etiquetas en el mensaje y las sustituye por el valor asignado
     * @param properties
     * @return properties
     */
    public JJMailProperties replaceTags(JJMailProperties properties) {
        
        String indexContent = properties.message;
        // Tags come from the replaces map, whose iteration order is not defined, so when one value
        // contains another tag the result depends on that order.
        Iterator<String> it = properties.replaces.keySet().iterator();
        
        while(it.hasNext()) {
            
            String key = it.next();
            
            // Pattern.quote makes the tag match literally, so a tag such as {{name}} needs no
            // escaping of its regex characters.
            String textRegex = Pattern.quote(key);
            Pattern p = Pattern.compile(textRegex);
            Matcher m = p.matcher(indexContent);
        
            while (m.find()) {

                String src     = m.group(0);

                // String.replace swaps every literal occurrence at once, while the matcher keeps
                // scanning the string it was created on, so later matches repeat the same
                // replacement on the updated text.
                indexContent = indexContent.replace(src, properties.replaces.get(key));

            } //end while
            
        } //end while
        
        properties.message = indexContent;
        
        return properties;
        
    } //end replaceTags(...)
    
    /**
     * Busca las imagenes del HTML inicial, y cambia src por una referencia interna
     * que va a ser un ID
     * @param properties
     * @return properties
     */
    public JJMailProperties getImages(JJMailProperties properties) {
        
        File index          = properties.template; 
        String indexContent = properties.message;
        
        // Group 1 captures the src value between single or double quotes, so <img alt="x"
        // src='img/logo.png'> yields img/logo.png.
        String imgRegex = "<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";
        
        Pattern p = Pattern.compile(imgRegex);
        // The matcher keeps reading the original text, so the rewrites done inside the loop do not
        // disturb the scan.
        Matcher m = p.matcher(indexContent);
        
        String indexPath    = index.getAbsolutePath();
        // Strips the file name from the absolute path to leave the folder with its trailing
        // separator, so /tpl/index.html gives /tpl/, and relative src values are resolved against
        // it.
        String folderPath   = indexPath.substring(0, indexPath.length() - index.getName().length());
        
        // Comma-terminated list of the src values already handled, used to skip repeated images.
        String findImages   = "";
        
        while (m.find()) {
            
            String src      = m.group(1);
            
            // The leading comma makes the check match whole entries: with findImages set to
            // "a.png,ab.png," the test for b.png looks for ",b.png," in ",a.png,ab.png," and finds
            // none.
            if(!(","+findImages).contains(","+src+",")) {
                findImages += src+",";
                
                File file = new File(folderPath+src);
                
                // Only images that exist relative to the template folder are rewritten and
                // embedded; the others keep their src.
                if(file.exists()) {
                    indexContent = indexContent.replaceAll("(<img[^>]+src\\s*=\\s*['\"])"+Pattern.quote(src)+"(['\"])", "$1"+Matcher.quoteReplacement("cid:"+file.getName())+"$2");
                    properties.domImages.add(file);
                } //end if
                
            } //end if
            
        } //end while
        
        properties.setMessage(indexContent);
        
        return properties;
        
    } //end getImages(...)
    
    
    /**
     * Busca todos los archivos dentro del directorio "attachments" de la plantilla del html
     * @param properties
     * @return properties
     */
    public JJMailProperties getAttachments(JJMailProperties properties) {
        
        File index          = properties.template;
        
        String indexPath    = index.getAbsolutePath();
        // Folder named attachments beside the template, so /tpl/index.html gives
        // /tpl/attachments/.
        String folderPath   = indexPath.substring(0, indexPath.length() - index.getName().length())+"attachments"+File.separator;
        
        File path           = new File(folderPath);
        
        if(path.exists()) {
            
            // Every entry of the folder is appended in the order listFiles returns it.
            File[] attachments = path.listFiles();
            
            for(int i = 0; i < attachments.length; i++) {
                properties.attachments.add(attachments[i]);
            } //end for
            
        } //end if
        
        return properties;
        
    } //end getAttachments(...)
    
    
    /**
     * Método que envia el mensaje al correo destino con el servidor SMTP, de acuerdo a la configuración de cada uno de los atributos de properties
     * @param properties
     * @return boolean
     */
    public boolean sendMail(JJMailProperties properties) {
        
        info();
        System.out.println("\n-------------------------------------\n");
        
        // The session is built from the host, port, TLS and auth settings, and debug mode makes
        // JavaMail print the SMTP dialogue to the console.
        Session session = Session.getInstance(properties.getProperties());
        session.setDebug(true);
        
        try {
            
            // A related multipart lets the HTML body refer to the inline images below by their
            // Content-ID.
            MimeMultipart multipart = new MimeMultipart("related");
            BodyPart messageBodyPart = new MimeBodyPart();
            
            String bodyMessage  = null;
            // An explicit message wins over the template; only a body loaded from the template
            // sets isPackage and is marked as HTML.
            boolean isPackage   = false;
            
            // PROCESAR CUERPO DEL MENSAJE Y SUS PROPIEDADES
            if(properties.message != null) {
                bodyMessage = properties.message;
            } else
            if(properties.template.exists()) {
                
                isPackage = true;
                
                bodyMessage = readFile(properties.template.getAbsolutePath());
                
                properties.message = bodyMessage;
                properties.setHtml(true);
            } else {
                System.err.println("Error :: BraveZo.sendMail() >> No se encontró un mensaje o una plantilla predeterminada.");
            }//end if
            
            // The image and attachment scans run only when those lists are empty, so lists set by
            // the caller are kept; images are scanned before tags are replaced, so they see the
            // raw template text.
            if(isPackage) {
                
                if(properties.domImages.size() == 0)
                    properties  = getImages(properties);
                
                if(properties.attachments.size() == 0)
                    properties  = getAttachments(properties);
                
                if(properties.replaces.size() > 0)
                    properties = replaceTags(properties);
                
            } //end if
            
            // The body is always the first part, and its type follows the html flag.
            messageBodyPart.setContent(properties.message, (properties.html ? "text/html" : "text/plain"));
            
            multipart.addBodyPart(messageBodyPart);
            
            // PROCESAR LAS IMAGENES INCRUSTADAS EN EL DOM
            if(properties.domImages.size() > 0) {
            
                File file = null;

                for(int i = 0; i < properties.domImages.size(); i++) {

                    file = properties.domImages.get(i);
                    messageBodyPart = new MimeBodyPart();

                    DataSource fds = new FileDataSource(file); 

                    messageBodyPart.setDataHandler(new DataHandler(fds));                

                    // The file name in angle brackets matches the cid:<name> reference written by
                    // getImages.
                    messageBodyPart.setHeader("Content-ID", "<" + file.getName() + ">");

                    multipart.addBodyPart(messageBodyPart);

                } //end for
                
            } //end if
                        
            // PROCESAR LOS ARCHIVOS A ANEXAR EN EL MENSAJE
            if(properties.attachments.size() > 0) {
            
                File file = null;
                
                for(int i = 0; i < properties.attachments.size(); i++ ) {
                    
                    file = properties.attachments.get(i);
                    
                    messageBodyPart = new MimeBodyPart();
                    
                    DataSource fds = new FileDataSource(file);
                    
                    messageBodyPart.setDataHandler(new DataHandler(fds));                
                    // Unlike inline images, attachments carry a file name and no Content-ID.
                    messageBodyPart.setFileName(file.getName());
                    
                    multipart.addBodyPart(messageBodyPart);
                    
                } //end for
                
            } //end if
            
            MimeMessage message = new MimeMessage(session);
            
            // The single address field takes precedence over the list; InternetAddress.parse
            // splits comma-separated text, so either form may hold several recipients.
            if(properties.address != null) {
                message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(properties.address));
            } else 
            if(properties.addresses.size() > 0) {
                
                for(int i = 0; i < properties.addresses.size(); i++) {
                    
                    String address = properties.addresses.get(i);
                    
                    message.addRecipients(Message.RecipientType.TO, InternetAddress.parse(address));
                    
                } //end for
                
            } else {
                
                System.err.println("Error :: BraveZo.sendMail() >> No hay direcciones de destino, para enviar el mensaje.");
                
            }//end if
            
            message.setSubject(properties.subject);            
            message.setContent(multipart);
            
            // Sending goes ahead when authentication is off or when both username and password are
            // set; without auth the credentials passed to connect may be null.
            if(!properties.auth || (properties.username != null && properties.password != null)) {
                
                Transport transport = session.getTransport("smtp");            
                transport.connect(properties.username, properties.password);            
                transport.sendMessage(message, message.getAllRecipients());
                
                System.out.println("Mensaje enviado");
                
                return true;
            } else {
                 System.err.println("Error :: BraveZo.sendMail() >> No se estableció el username y el password para hacer la autenticación en el servidor SMTP.");
                 return false;
            }
            
        } catch(Exception e) {
            // Any exception while building or sending the message is printed and reported as
            // false.
            e.printStackTrace();            
            return false;
        }
        
    } //end sendMail(...)
    
    
    /**
     * Muestra la información de la librería
     * @return info
     */
    public String info() {
        // Prints the library banner and also returns it; sendMail calls this before every send.
        String info = "* BraveZo: Version 1.0"+
                      "\n* Developer: mailsenddev"+
                      "\n* Email: contact@mailsend.example"+
                      "\n* Site: http://www.mailsend.example";
        
        System.out.println(info);
        return info;
    } //end info()
    
} //end class BraveZo
