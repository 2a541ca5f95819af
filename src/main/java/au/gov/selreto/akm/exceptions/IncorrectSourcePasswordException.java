/*
 * Reports a wrong source password with code 4422, through the parent's package-private constructor
 * in place of the parent's default code.
 */
package au.gov.selreto.akm.exceptions;

public class IncorrectSourcePasswordException extends IncorrectPasswordException {

	private static final long serialVersionUID = 1L;

	public IncorrectSourcePasswordException(Throwable e) {
		super(4422, "The source password entered was not correct ", e);
	}

}
