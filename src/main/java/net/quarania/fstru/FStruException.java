package net.quarania.fstru;

/**
 * Used for ASN.1 decoder &amp; Encoder Exception.
 */
public class FStruException extends Exception {

    /** The exception which causes current exception */
    protected Exception oCauseExp;


	////////////////////////////////////////////////////////////
	//	Constructors
	////////////////////////////////////////////////////////////
	public FStruException(Exception cause) {
        oCauseExp = cause;
	}


    public FStruException ( String msg) {
        super(msg);
	}


	////////////////////////////////////////////////////////////
	//	Public functions
	////////////////////////////////////////////////////////////
	// For Throwable
	public Exception getCause() {
        return oCauseExp;
    }


	public String getMessage() {
		if ( oCauseExp == null )
			return super.getMessage();
		return oCauseExp.getMessage();
    }

}
