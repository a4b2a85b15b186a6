/*
 * Checked exception for the tempServer package, carrying no extra state.
 */
package tempServer;

public class TempServerException extends Exception{
    
}
