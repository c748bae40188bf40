// Stand-in for the Umeng social SDK's SocializeEntity (the stand-in has no share entity to report).
package com.umeng.socialize.bean;

public class SocializeEntity {
}
