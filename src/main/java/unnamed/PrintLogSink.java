/*
 * Writes each log line with println to its target, a PrintStream for kind 0 and a PrintWriter for
 * any other kind; a target of the wrong type fails the cast.
 */
package unnamed;

import java.io.PrintStream;
import java.io.PrintWriter;

public final class PrintLogSink extends LogSink {
	public final byte kind;

	public final Object target;

	public PrintLogSink(Object target, byte kind) {
		super();
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void writeLine(String line) {
		byte kind = this.kind;

		Object target = this.target;

		switch (kind) {
			case 0 : ((PrintStream) target).println((Object) line); return;

			default : ((PrintWriter) target).println((Object) line); return;
		}
	}
}
