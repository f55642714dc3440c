/*
 * Orders values with undefined ones last. Without a function it compares string forms. Otherwise
 * it calls the function with (a, b) and casts the normalized numeric result to int.
 */
package unnamed;

import java.util.Arrays;
import java.util.Comparator;

public final class ValueComparator implements Comparator<Value> {

  public final Function function;
  public final Environment2 environment;

  public ValueComparator(Function function, Environment2 environment) {
    this.function = function;
    this.environment = environment;
  }

  @Override
  public int compare(Value a, Value b) {
    Function function = this.function;
    Environment2 env = this.environment;

    if (a instanceof UndefinedValue) {
      if (b instanceof UndefinedValue) {
        return 0;
      }
      // Undefined sorts after any defined value, and two undefined values are equal.
      return 1;
    }

    if (b instanceof UndefinedValue) {
      return -1;
    }

    if (function == null) {
      return a.asString().compareTo(b.asString());
    }

    return (int) NumberUtils.normalize(function.call(env, Arrays.asList(a, b)).asNumber().doubleValue());
  }
}
