/*
 * A TimedCallEntry whose getKind always reports kind 1.
 */
package app.base;

public class SingleTypeDevice extends TimedCallEntry
{
  @Override
  public int getKind()
  {
    return 1;
  }
}
