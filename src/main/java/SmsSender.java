import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final public class SmsSender {
    
    /* состояние отправки смс */
    public boolean sent = false;
    
    
    private String address;
    private String message;
    
    private boolean sending = false;
    
    
    public SmsSender(String address, String message) {
	this.address = address;
	this.message = message;
	sending = false;
    }
    
    
    //Отправка
	 /*
	  * Отправляет сообщение и устанавливает состояние в соотв ошибке
	  * при неудачной отправке сообщения
	  */
    public final void send()
    {
        sending = false;
        MessageConnection hmc = null;
        TextMessage hmtextmessage;
        try {
            String hmaddress = "sms://" + address;
            hmc = (MessageConnection) Connector.open(hmaddress);
            hmtextmessage = (TextMessage) hmc.newMessage("text");
            hmtextmessage.setPayloadText(message);
            hmc.send(hmtextmessage);
            // sent becomes true only after send() returns without an exception. Any failure leaves
            // it false.
            sent = true;
            hmc.close();
        } catch (Exception e) {
            sent = false;
            // a connection opened before the failure is closed too
            if (hmc != null) {
                try {
                    hmc.close();
                } catch (Exception closeError) {
                }
            }
        }
        // sending becomes true once the attempt has finished, whether or not it succeeded.
        sending = true;
    }

}
