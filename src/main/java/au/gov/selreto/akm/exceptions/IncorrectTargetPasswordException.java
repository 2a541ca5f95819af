/*
 * Reports a wrong target password with code 4423, through the parent's package-private constructor
 * in place of the parent's default code.
 */
package au.gov.selreto.akm.exceptions;

public class IncorrectTargetPasswordException extends IncorrectPasswordException {
	
	

	private static final long serialVersionUID = 1L;

	public IncorrectTargetPasswordException(Throwable e) {
		super(4423, "The target password entered was not correct ", e);
	}

}
