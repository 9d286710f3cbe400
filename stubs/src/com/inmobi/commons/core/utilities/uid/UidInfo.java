// Stand-in for the InMobi SDK's user id holder (com.inmobi.commons.core.utilities.uid.UidInfo).
// Only its type is used here.
package com.inmobi.commons.core.utilities.uid;

public class UidInfo {
}
