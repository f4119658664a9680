/*
 * A growable byte buffer: _mbuffer holds the bytes and only its first _mlength are valid.
 * _initialize must run before the other methods, because they all use _mbuffer. _append copies
 * data in at the end, and _remove shifts the tail down over a range.
 */
package CAN.BRIDGE;

import anywheresoftware.b4a.BA;

/**
 * A growable byte buffer. Ranges are given as begin and end index, end exclusive.
 */
public class b4xbytesbuilder {
public byte[] _mbuffer = null;
public int _mlength = 0;

public String  _initialize(BA _ba) throws Exception{
_mbuffer = new byte[100];
_mlength = 0;
return "";
}
public b4xbytesbuilder  _append(byte[] _data) throws Exception{
// Grows to at least double the size, so repeated appends stay cheap.
if (_mlength+_data.length>_mbuffer.length) { 
// The new capacity is the larger of double the old one and the size needed. For example, capacity
// 100 with 95 used and 10 appended gives max(200, 105) = 200.
_mbuffer = java.util.Arrays.copyOf(_mbuffer,Math.max(_mbuffer.length*2,_mlength+_data.length));
 };
System.arraycopy(_data,0,_mbuffer,_mlength,_data.length);
_mlength = _mlength+_data.length;
return this;
}
public int  _getlength() throws Exception{
return _mlength;
}
public byte[]  _subarray2(int _beginindex,int _endindex) throws Exception{
return java.util.Arrays.copyOfRange(_mbuffer,_beginindex,_endindex);
}
public b4xbytesbuilder  _remove(int _beginindex,int _endindex) throws Exception{
// Moves the valid bytes after endindex down to beginindex. With length 20, remove(0, 14) copies 6
// bytes from 14 to 0 and leaves length 6.
System.arraycopy(_mbuffer,_endindex,_mbuffer,_beginindex,_mlength-_endindex);
_mlength = _mlength-(_endindex-_beginindex);
return this;
}
}
