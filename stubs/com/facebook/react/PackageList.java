// Stand-in for React Native (not served here): the list of autolinked packages that the React
// Native build generates. None of the autolinked libraries' modules is part of these stand-ins, so
// the list starts empty; the application adds its own packages to it.
package com.facebook.react;

import java.util.ArrayList;
import java.util.List;

public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public List<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
