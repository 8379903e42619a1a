// Plain stand-in for a React Native Firebase (remote config) class that the application creates;
// nothing tells its real API, so it keeps the name given and does nothing.
package io.invertase.firebase.config;

public class i_2 {
}
