/**
 * Receives notifications about item state changes; see {@link Widget#itemHandler}.
 */
public interface ItemListener {
}
