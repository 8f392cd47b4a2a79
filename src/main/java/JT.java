/**
 * Prints 750, then exits the JVM with 750 as its status code.
 */
public class JT
{
  public static final void main(String[] args)
  {
    System.out.println("750");
    System.exit(750);
  }
}
