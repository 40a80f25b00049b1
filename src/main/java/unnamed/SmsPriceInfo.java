package unnamed;

/**
 * Plain holder for a price quote: paid and free text pairs, unit price, service tag and message
 * count.
 */
public final class SmsPriceInfo
{
    public String paidSecondary;
    public String paidPrimary;
    public int unitPrice;
    public String serviceTag;
    public int messageCount;
    public String freeSecondary;
    public String freePrimary;
}
