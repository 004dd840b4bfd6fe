package net.ixralia.size.helper;

/**
 * Stand-in for the maker's product-wide largest message size. The value comes from the system
 * property net.ixralia.property.max-message-size, 1 MiB when it is not set.
 */
public class MaxMessageSize {

	public static int get() {
		return Integer.getInteger("net.ixralia.property.max-message-size", 1024 * 1024);
	}

}
