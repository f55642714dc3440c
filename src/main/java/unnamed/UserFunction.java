/*
 * A user-defined function value holding parameter names, its own copy of the body, and the scope
 * it was created in. A call opens a child of that scope and binds the arguments. It then runs the
 * body in order until an ErrorValue or ReturnValue ends it.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class UserFunction extends Function {

  public final List<String> argNames;
  public final List<Value> body;
  public Environment2 scope;

  public UserFunction(String name, List<Value> params, List<Value> body, Environment2 scope) {
    super(name);
    argNames = new ArrayList<>();
    this.scope = scope;

    if (!params.isEmpty()) {
      for (Value param : params) {
        // Each parameter is stored by its string form.
        argNames.add(param.asString());
      }
    }

    // Copying keeps later changes to the caller's list out of the function.
    this.body = new ArrayList<>(body);
  }

  public UserFunction(UserFunction function) {
    super(function.name);
    argNames = new ArrayList<>(function.argNames.size());
    argNames.addAll(function.argNames);

    body = new ArrayList<>(function.body.size());
    body.addAll(function.body);

    // The copy gets new lists but shares the same scope object.
    scope = function.scope;
  }

  @Override
  public final Value copy() {
    return new UserFunction(this);
  }

  @Override
  public final Value call(Environment2 callerEnvironment, List<Value> arguments) {
    final Environment2 functionScope = scope.createChild();
    // Missing arguments become UNDEFINED, and extra ones are never evaluated. With two names and
    // three arguments, only the first two are evaluated.
    for (int i = 0; i < argNames.size(); i++) {
      if (i < arguments.size()) {
        // Arguments are evaluated in the caller's environment, not in the function's scope.
        functionScope.define(argNames.get(i), callerEnvironment.evaluate(arguments.get(i)));
      } else {
        functionScope.define(argNames.get(i), Value.UNDEFINED);
      }
    }

    for (Value instruction : body) {
      Value result = functionScope.evaluate(instruction);
      // An error ends the call and is handed to the caller; the instruction is not run again.
      if (result instanceof ErrorValue) {
        return result;
      }

      if (result instanceof ReturnValue) {
        // The ReturnValue is unwrapped; running off the end of the body instead gives UNDEFINED.
        return ((ReturnValue) result).getValue();
      }
    }

    return Value.UNDEFINED;
  }
}
