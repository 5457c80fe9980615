/**
 * <code>TextMerge</code>
 * @deprecated Use com.selmero.numerge.TextMerge instead.
 */
@Deprecated
public class TextMerge extends com.selmero.numerge.TextMerge
{
}
