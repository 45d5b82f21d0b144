import java.util.ArrayList;
import java.util.Arrays;

import com.adventnet.compile.CompileJava;

/**
 * Compiles Java files with the JDK named in conf/jdkhome.prop (a dialog asks for it when unset)
 * and prints each result, then a validation report entry for the last file.
 *   java -cp <jar> examples/CompileExample.java <dir> <file.java>...     (from the product home)
 */
public class CompileExample {
	public static void main(String[] args) throws Exception {
		CompileJava compiler = new CompileJava();
		ArrayList results = compiler.compileJavaFiles(args[0],
				new ArrayList(Arrays.asList(args).subList(1, args.length)));
		if (results == null) {
			System.out.println("Not compiled: no JDK path was given");
		} else {
			for (Object result : results) {
				String[] pair = (String[]) result;
				System.out.print(pair[0] + pair[1]);
			}
		}
		String[] report = compiler.buildErrorReport(null, args[args.length - 1], "SELECT 1 FROM DUAL");
		System.out.print(report[0] + report[1]);
		System.exit(0);
	}
}
