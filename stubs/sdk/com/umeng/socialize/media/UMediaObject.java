// Stand-in for the Umeng social SDK's share media type (kept in the app's Serializable share data).
package com.umeng.socialize.media;

import java.io.Serializable;

public interface UMediaObject extends Serializable {
}
