/*
 * Receives chat text, with the session that delivered it as sender.
 */
package it.renletec.fls.rass;

public interface ChatListener {
    public void chatMsg( Object sender, String txt );
}
