/*
 * Gson reflection accessor that opens fields, methods and constructors by calling
 * setAccessible(true) on them directly.
 */
package app.gson.reflect;

import com.google.gson.internal.reflect.ReflectionAccessor;

import java.lang.reflect.AccessibleObject;

public final class AccessibleReflectionAccessor extends ReflectionAccessor {
  @Override
  public void makeAccessible(AccessibleObject ao) {
    ao.setAccessible(true);
  }
}
