// Stand-in for the T store billing library (com.feelingk.iap.net): an item use answer.
package com.feelingk.iap.net;

public class ItemUse {
}
