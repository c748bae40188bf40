// Stand-in for the Umeng update SDK's UpdateResponse (never filled: the stand-in has no updates).
package com.umeng.update;

public class UpdateResponse {
}
