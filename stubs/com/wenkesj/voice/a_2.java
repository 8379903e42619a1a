// Plain stand-in for a react-native-voice (speech) class that the application creates; nothing
// tells its real API, so it keeps the name given and does nothing.
package com.wenkesj.voice;

public class a_2 {
}
