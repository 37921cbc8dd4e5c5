/* Stand-in for ActiveAndroid (not served): the application base class it ships. */
package com.activeandroid.app;

public class Application extends android.app.Application {
}
