/*
 * Unchecked exception that carries an ExceptionType classifying the connector failure; each
 * constructor sets the type, while the message and cause are optional. getMessage puts the type
 * name in front of the stored message, and isAuthorizationRelated returns true only for
 * REFRESH_FAILED.
 */
package com.welvaren.alfrescoconnector.exception;

public class AlfrescoConnectorException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	public enum ExceptionType {
		BAD_CLIENT_CREDENTIALS,BAD_REQUEST, NO_AUTH_FOR_USER, AUTH_FAILED, REFRESH_FAILED, UNEXPECTED;
	}
	
    public ExceptionType type;
    
    /**
     * @return true if the failure is a token refresh failure rather than the main operation of the connector. 
     */
     public boolean isAuthorizationRelated() {
    	 if (type != null) {
    		 return type == ExceptionType.REFRESH_FAILED;
    	 }
    	 return false;
     }
     
     public AlfrescoConnectorException(ExceptionType type) {
         this.type = type;
     }
     
     public AlfrescoConnectorException(ExceptionType type, String message, Throwable cause) {
    	 super(message, cause);
         this.type = type;
     }

     public AlfrescoConnectorException(ExceptionType type, String message) {
    	 super(message);
         this.type = type;
     }
     
     public AlfrescoConnectorException(ExceptionType type, Throwable cause) {
    	 super(cause);
    	 this.type = type;
     }

     public ExceptionType getType() {
         return type;
     }
     
     @Override
     public String getMessage() {
    	 String superMessage = super.getMessage();
    	 // For type AUTH_FAILED with message bad this yields AUTH_FAILED bad, and with no message
    	 // the type name plus a trailing space. The type must be non-null here because toString is
    	 // called on it.
    	 return getType().toString() + " " + (superMessage != null ? superMessage : "");
     }
    
}
