// Stand-in for the T store billing library (com.feelingk.iap.net): an item of a whole query.
package com.feelingk.iap.net;

public class ItemAuth {
}
