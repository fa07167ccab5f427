import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final public class SmsSender {
    
    /* состояние отправки смс */
    public boolean sent = false;
    
    
    private String address;
    private String message;
    
    private boolean finished = false;
    
    
    public SmsSender(String address, String message) {
	this.address = address;
	this.message = message;
	finished = false;
    }
    
    
    //Отправка
	 /*
	  * Отправляет сообщение и устанавливает состояние в соотв ошибке
	  * при неудачной отправке сообщения
	  */
    public final void send()
    {
        finished = false;
        MessageConnection connection = null;
        TextMessage textMessage;
        try {
            connection = (MessageConnection) Connector.open("sms://" + address);
            textMessage = (TextMessage) connection.newMessage("text");
            textMessage.setPayloadText(message);
            connection.send(textMessage);
            // sent becomes true only after send() returns without an exception. Any failure leaves
            // it false.
            sent = true;
            connection.close();
        } catch (Exception e) {
            sent = false;
            // a connection opened before the failure is closed too
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception closeError) {
                }
            }
        }
        // finished becomes true once the attempt is over, whether or not it succeeded.
        finished = true;
    }

}
