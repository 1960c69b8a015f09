/*
 * Holds every setting that sendMail reads: the SMTP host, port, TLS and authentication flags,
 * credentials, recipients, subject, body or template file, inline images, attachments and tag
 * replacements. The fields are protected, so BraveZo, in the same package, reads and rewrites them
 * directly. Both constructors call init first, so the defaults (TLS and auth on, plain text, empty
 * lists and map) exist before any value is assigned. getProperties then turns the connection
 * settings into the Properties a JavaMail Session needs.
 */
package bravezo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class JJMailProperties {    
    
    /* VARIABLES */
    protected String        host;
    /**
     * Enables STARTTLS and is on by default.
     */
    protected boolean       TLS;
    protected String        port;
    protected boolean       auth;
    protected String        username;
    protected String        password;    
    /**
     * Files sent as regular attachments; when this list is empty and the body comes from a
     * template, sendMail fills it from the template's attachments folder.
     */
    protected ArrayList<File> attachments;    
    /**
     * Images embedded inline, which getImages fills when the list is empty.
     */
    protected ArrayList<File> domImages;
    protected boolean       html;    
    /**
     * Recipient text; when not null it is used instead of addresses.
     */
    protected String        address;
    protected ArrayList<String> addresses;    
    protected String        subject;
    protected String        message;    
    protected File          template;    
    /**
     * Tag-to-value pairs that are applied only to bodies loaded from a template.
     */
    protected Map<String, String> replaces;
    /**
     * Rebuilt by each call to getProperties.
     */
    protected Properties    properties;
    
    /* CONSTRUCTORES */
    public JJMailProperties() {                        
        init();
    } //end JJMailProperties()
    
    public JJMailProperties(String host, boolean ttls, String port, boolean auth, String username, String password) {
        
        // init runs first, so the values below override its defaults.
        init();
        
        this.host   = host;
        this.TLS    = ttls;
        this.port   = port;
        this.auth   = auth;
        this.username = username;
        this.password = password;
        
    } //end JJMailProperties(...)
    
    /**
     * Inicia las Variables 
     */
    public void init() {
        this.TLS    = true;
        this.auth   = true;
        this.html   = false;
        this.subject= null;
        this.message= null;
        // Empty path; sendMail falls back to the template only when message is null.
        this.template = new File("");
        this.domImages = new ArrayList<>();
        this.attachments= new ArrayList<>();
        this.address    = null;
        this.addresses  = new ArrayList<>();
        this.replaces   = new HashMap<>();
    } //end init()
    
    /**
     * Agrega una etiqueta a reemplazar
     * @param tag
     * @param data 
     */
    public void replace(String tag, String data) {
        // Putting the same tag twice keeps only the last value.
        this.replaces.put(tag, data);
    } //end replace(...)
    
    /* SETTERS */
    public void setHost(String host) {
        this.host   = host;
    } //end setHost(...)
    
    public void setTLS(boolean ttls) {
        this.TLS    = ttls;
    } //end setTLS(...)
    
    public void setPort(String port) {
        this.port   = port;
    } //end setPort(...)
    
    public void setAuth(boolean auth) {
        this.auth   = auth;
    } //end setAuth(...)
    
    public void setUsername(String username) {
        this.username   = username;
    } //end setUsername(...)
    
    public void setPassword(String password) {
        this.password   = password;
    } //end setPassword(...)
    
    public void setAttachments(ArrayList<File> attachments) {
        this.attachments= attachments;
    } //end setAttachments(...)
    
    public void setDomImages(ArrayList<File> domImages) {
        this.domImages = domImages;
    } //end setDomImages(...)
    
    public void setMessage(String message) {
        this.message= message;
    } //end setMessage(...)
    
    public void setHtml(boolean html) {
        this.html   = html;
    } //end setHtml(...)
    
    public void setAddress(String address) {
        this.address    = address;
    } //end setAddress(...)
    
    public void addAddress(String address) {
        this.addresses.add(address);
    } //end addAddress(...)
    
    public void setAddresses(String[] addresses) {
        // Appends to the current list, unlike the list overload, which swaps in the caller's list
        // itself.
        for(int i = 0; i < addresses.length; i++) {
            this.addresses.add(addresses[i]);
        }
    } //end setAddresses(...)
    
    public void setAddresses(ArrayList<String> addresses) {
        // Stores the caller's list object, so later changes to that list change the recipients.
        this.addresses  = addresses;
    } //end setAddresses(...)
    
    public void setSubject(String subject) {
        this.subject= subject;
    } //end setSubject(...)
    
    public void setTemplate(File template) {
        this.template   = template;
    } //end setTemplate(...)

    /**
     * Retorna las Propiedades utilizadas para la conección con el Servidor SMTP
     * @return properties
     */
    protected Properties getProperties() {
        // A new Properties object is made on each call; init gives host and port no default, and
        // Properties rejects null values, so both must be set first.
        properties  = new Properties();
        
        properties.setProperty("mail.smtp.host"     , this.host);
        properties.setProperty("mail.smtp.port"     , this.port);
        properties.setProperty("mail.smtp.starttls.enable", this.TLS ? "true" : "false");
        properties.setProperty("mail.smtp.auth"     , this.auth ? "true" : "false");
        
        return properties;
    } //end getProperties()
    
    
    /**
     * Retorna la información de la librería
     * @return info
     */
    public String info() {
        // Same banner as BraveZo.info(), printed and returned.
        String info = "* BraveZo: Version 1.0"+
                      "\n* Developer: mailsenddev"+
                      "\n* Email: contact@mailsend.example"+
                      "\n* Site: http://www.mailsend.example";
        
        System.out.println(info);
        return info;
    } //end info()
    
} //end class JJMailProperties
