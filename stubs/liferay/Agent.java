// Host adaptation, not project code: a Java agent that lets Liferay 6.2
// (made for Java 7/8) run on Java 17. start.sh builds it and adds it to Tomcat.
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Agent {

  @SuppressWarnings("unchecked")
  public static void premain(String args, Instrumentation inst)
      throws Exception {

    // Open every package of the JDK, as Java 8 did
    Module me = Agent.class.getModule();
    inst.redefineModule(Object.class.getModule(), Set.of(), Map.of(),
        Map.of("java.lang", Set.of(me), "jdk.internal.reflect", Set.of(me)),
        Set.of(), Map.of());
    Method addOpens = Module.class.getDeclaredMethod("implAddOpens",
        String.class);
    addOpens.setAccessible(true);
    for (Module module : ModuleLayer.boot().modules()) {
      for (String pkg : module.getPackages()) {
        addOpens.invoke(module, pkg);
      }
    }

    // Show Field.modifiers to reflection again (Liferay's JSONInit needs it)
    Method fields0 = Class.class.getDeclaredMethod("getDeclaredFields0",
        boolean.class);
    fields0.setAccessible(true);
    Class<?> reflection = Class.forName("jdk.internal.reflect.Reflection");
    for (Field field : (Field[]) fields0.invoke(reflection, false)) {
      if (field.getName().equals("fieldFilterMap")) {
        field.setAccessible(true);
        Map<Class<?>, Set<String>> map = new HashMap<Class<?>, Set<String>>(
            (Map<Class<?>, Set<String>>) field.get(null));
        map.remove(Field.class);
        field.set(null, map);
      }
    }
  }

}
