/**
 * An actor whose tick only attempts its trigger and always returns false.
 */
public final class Stub extends Actor
{
	public final boolean tick()
	{
		tryTrigger();

		return false;
	}

	public final void refresh()
	{
	}
}
