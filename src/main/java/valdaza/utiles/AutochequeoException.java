/*
 * Checked exception that carries an optional message and adds no state or behaviour of its own.
 */
package valdaza.utiles;

public class AutochequeoException extends Exception{
	
	public AutochequeoException(){
		super();
	}
	
	public AutochequeoException(String msg){
		super(msg);
	}

}
