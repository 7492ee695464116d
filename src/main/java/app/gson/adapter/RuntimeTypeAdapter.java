/*
 * Gson adapter that reads with the delegate for the declared type but writes with the adapter for
 * the value's runtime class. This way a field declared as a base class still gets its subclass's
 * fields written. resolveRuntimeType picks that class. write falls back to the delegate when the
 * runtime adapter would be reflective but the delegate is not.
 */
package app.gson.adapter;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.ReflectiveTypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

public final class RuntimeTypeAdapter<T> extends TypeAdapter<T> {
  public final Gson gson;
  public final TypeAdapter<T> delegate;
  public final Type declaredType;

  public RuntimeTypeAdapter(Gson gson, TypeAdapter<T> delegate, Type declaredType) {
    this.gson = gson;
    this.delegate = delegate;
    this.declaredType = declaredType;
  }

  @Override
  public T read(JsonReader in) throws IOException {
    return delegate.read(in);
  }

  @Override
  public void write(JsonWriter out, T value) throws IOException {
    TypeAdapter<T> chosen = delegate;
    Type runtimeType = resolveRuntimeType(declaredType, value);
    if (runtimeType != declaredType) {
      TypeAdapter<?> runtimeAdapter = gson.getAdapter(TypeToken.get(runtimeType));
      // keep a non-reflective delegate rather than a reflective adapter for the runtime type
      if (runtimeAdapter instanceof ReflectiveTypeAdapterFactory.Adapter
          && !(delegate instanceof ReflectiveTypeAdapterFactory.Adapter)) {
        runtimeAdapter = delegate;
      }
      //noinspection unchecked
      chosen = (TypeAdapter<T>) runtimeAdapter;
    }
    chosen.write(out, value);
  }

  public final Type resolveRuntimeType(Type declaredType, Object value) {
    Type runtimeType = declaredType;
    // A null value keeps the declared type, and so does a declared type that is not Object, a type
    // variable or a Class, such as a parameterized type. In those cases write uses the delegate.
    if (value != null) {
      if (declaredType == Object.class
          || declaredType instanceof TypeVariable<?>
          || declaredType instanceof Class<?>) {
        runtimeType = value.getClass();
      }
    }
    return runtimeType;
  }
}
