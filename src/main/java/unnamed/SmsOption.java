package unnamed;

/**
 * Plain holder for one priced choice with two texts and a service name.
 */
public final class SmsOption
{
    public int price;
    public String primaryText;
    public String secondaryText;
    public String serviceName;
}
