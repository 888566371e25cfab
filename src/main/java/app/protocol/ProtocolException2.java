/*
 * Checked exception type that adds no fields or constructors to Exception.
 */
package app.protocol;

import java.io.Serializable;

@SuppressWarnings("serial")
public class ProtocolException2 extends Exception implements Serializable {

}
