// Prints "type name id" for each public resource of android.R (run: java -cp android-all.jar FwNames.java).
public class FwNames {
    public static void main(String[] a) throws Exception {
        for (Class<?> c : Class.forName("android.R").getClasses())
            for (java.lang.reflect.Field f : c.getFields())
                if (f.getType() == int.class && !c.getSimpleName().equals("styleable"))
                    System.out.println(c.getSimpleName() + " " + f.getName() + " " + f.getInt(null));
    }
}
