import java.io.File;

import bravezo.BraveZo;
import bravezo.JJMailProperties;

/**
 * Ejemplo: envía el paquete de plantilla example/index.html
 * Uso: java -cp "target/classes:target/dependency/*" example/Example.java HOST PUERTO USUARIO CLAVE DESTINO [DESTINO ...]
 */
public class Example {
    
    public static void main(String[] args) {
        
        // The first four arguments are host, port, user and password, so fewer than four throws
        // before anything is sent.
        JJMailProperties properties = new JJMailProperties(args[0], true, args[1], true, args[2], args[3]);
        
        // Every argument after the password is a recipient; with exactly four arguments none is
        // added.
        for(int i = 4; i < args.length; i++) {
            properties.addAddress(args[i]);
        } //end for
        
        properties.setSubject("Bienvenido a BraveZo");
        properties.setTemplate(new File("example/index.html"));
        properties.replace("#NOMBRE#", "Ana");
        properties.replace("#CODIGO#", "1234");
        
        // Prints the boolean that sendMail returns.
        System.out.println(new BraveZo().sendMail(properties));
        
    } //end main(...)
    
} //end class Example
