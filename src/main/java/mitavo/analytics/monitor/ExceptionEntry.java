/*
 * Captures exception details for the monitor as a chain of entries. Each entry holds a time, extra
 * info, type name, message and formatted stack trace, and links its cause as InnerException. The
 * Throwable overload walks getCause() recursively up to a configured depth and trims each text
 * field to its limit. The string overload builds one entry from text already at hand. Copy and
 * Equals both recurse along the InnerException chain.
 */
package mitavo.analytics.monitor;

import java.io.Serializable;
import java.util.Objects;

/**
 * Exception information.
 */
class ExceptionEntry implements Serializable {
	private static final long serialVersionUID = -5967556143786870894L;
	TimeSpan Time;
    String ExtraInfo;
    String Type;
    String Message;
    String StackTrace;
    /**
     * Next entry in the cause chain, null at the end of the chain.
     */
    ExceptionEntry InnerException;
    /**
     * Appended after every frame line and inside the ellipsis, so each formatted frame ends with a
     * newline.
     */
    private static String lineTerminator = "\n";

    private ExceptionEntry() {
    }

    ExceptionEntry(TimeSpan time, String extraInfo, String type, String message, String stackTrace, ExceptionEntry innerException) {
        this.Time = time;
        this.ExtraInfo = extraInfo;
        this.Type = type;
        this.Message = message;
        this.StackTrace = stackTrace;
        this.InnerException = innerException;
    }

    /**
     * Create an ExceptionEntry from an exception.
     */
    public static ExceptionEntry Create(TimeSpan time, Throwable ex, String extraInfo, SettingsRestrictions restrictions, ILogAnalyticsMonitor log) {
        // A null throwable yields a null entry rather than an empty one, and recursion starts at
        // nesting level 0.
        if (ex == null) return null;
        return Create(time, ex, extraInfo, restrictions, 0, log);
    }

    /**
     * Each field is read in its own try block, so one failing accessor leaves a placeholder while
     * the other fields still fill in. The outer catch logs the failure and returns whatever was
     * set before it, such as an entry without its inner exceptions.
     */
    private static ExceptionEntry Create(TimeSpan time, Throwable ex, String extraInfo, SettingsRestrictions restrictions, int level, ILogAnalyticsMonitor log) {
        ExceptionEntry result = new ExceptionEntry();
        try {
            result.Time = time;
            result.ExtraInfo = StringUtil.Chop(extraInfo, restrictions.MaxExceptionExtraInfo.Value());
            try {
                result.Type = ex.getClass().getName();
            } catch (Exception e) {
                result.Type = "[null]";
            }
            try {
                result.Message = StringUtil.Chop(ex.getMessage(), restrictions.MaxExceptionMessage.Value());
            } catch (Exception e) {
                result.Message = "[null]";
            }
            try {
                result.StackTrace = FormatStackTrace(ex,log,restrictions.MaxExceptionStackTrace.Value());
            } catch (Exception e) {
                result.StackTrace = "at [null]";
            }

            // With MaxNestedExceptions of 2, levels 0, 1 and 2 are built, and the check 2 < 2
            // stops there, so a chain holds at most the limit plus one entries; inner entries get
            // null extra info.
            final Throwable innerException = ex.getCause();
            if (innerException != null && level < restrictions.MaxNestedExceptions.Value()) {
                result.InnerException = Create(time, innerException, null, restrictions, level + 1, log);
            }
        } catch (Exception ex2) {
            log.logMessage("Reading of exception failed. Not all exception data (inner exceptions) will be sent to the server. Exception message is " + ex2.getMessage());
        }
        return result;
    }

    /**
     * The stack trace is chopped as a plain string rather than laid out by frames, and no inner
     * exception is attached.
     */
    public static ExceptionEntry Create(TimeSpan time, String type, String message, String stackTrace, String extraInfo, SettingsRestrictions restrictions) {
        ExceptionEntry result = new ExceptionEntry();
        result.Time = time;
        result.ExtraInfo = StringUtil.Chop(extraInfo, restrictions.MaxExceptionExtraInfo.Value());
        result.Type = type;
        result.Message = StringUtil.Chop(message, restrictions.MaxExceptionMessage.Value());
        result.StackTrace = StringUtil.Chop(stackTrace, restrictions.MaxExceptionStackTrace.Value());
        return result;
    }

    /**
     * Formats the stack trace taking frames alternately from the top and the bottom,
     * limited by the length (maxLength). An ellipsis marks omitted frames.
     * @param e the exception
     * @param log the monitor used for logging failures
     * @param maxLength the maximum length of the result
     * @return the formatted stack trace
     */
	static String FormatStackTrace(Throwable e, ILogAnalyticsMonitor log, int maxLength) {
        try {
            // StringBuilder is used when concatenating/replacing strings in loops
            StringBuilder head = new StringBuilder();
            StringBuilder tail = new StringBuilder();

            // The five-character ellipsis is reserved in every budget check, so even a truncated
            // result stays under maxLength.
            String ellipsis = "...." + lineTerminator;
            int ellipsisLength = ellipsis.length();
            boolean allFramesIncluded = false;

            StackTraceElement[] stackTrace = e.getStackTrace();

            // Frames are taken in pairs: one from the top is appended to head, and one from the
            // bottom is prepended to tail, which keeps both the innermost calls and the outermost
            // callers. With four frames and no limit, i=0 adds frames 0 and 3, and i=1 adds frames
            // 1 and 2. At i=2 the end index is 1, so all frames are included.
            for (int stackFrameIndexFromTheBeginning = 0; stackFrameIndexFromTheBeginning < stackTrace.length; stackFrameIndexFromTheBeginning++) {
                int stackFrameIndexFromTheEnd = (stackTrace.length - 1) - stackFrameIndexFromTheBeginning;

                // Head and tail have met, so all frames are included
                if (stackFrameIndexFromTheBeginning > stackFrameIndexFromTheEnd) {
                    allFramesIncluded = true;
                    break;
                }

                // Early 'head' abort because the next frame (plus the ellipsis) would exceed the limit
                String headLine = GetStackTraceElementAsLine(stackTrace[stackFrameIndexFromTheBeginning]);
                if ((head.length() + tail.length() + headLine.length() + ellipsisLength) >= maxLength) {
                    break;
                }
                head.append(headLine);

                // It was the last frame, so all frames are included
                if (stackFrameIndexFromTheBeginning >= stackFrameIndexFromTheEnd) {
                    allFramesIncluded = true; //already in place because of last element ... don't add the ellipsis
                    break;
                }

                // Early 'tail' abort because the next frame (plus the ellipsis) would exceed the limit
                String tailLine = GetStackTraceElementAsLine(stackTrace[stackFrameIndexFromTheEnd]);
                if ((head.length() + tail.length() + tailLine.length() + ellipsisLength) >= maxLength) {
                    break;
                }
                tail.insert(0, tailLine);
            }

            // No ellipsis if all frames were included
            if (allFramesIncluded) {
                return head.toString() + tail.toString();
            } else {
                // A break on the budget lands here, and so does an empty trace, since the loop
                // never runs and the result is just the ellipsis.
                return head.toString() + ellipsis + tail.toString();
            }
        } catch (Exception e1) {
            log.logMessage("Stack trace could not be extracted");
            return "[null]";
        }
    }
	
	private static String GetStackTraceElementAsLine(StackTraceElement stackElement) {
        int lineNumber = stackElement.getLineNumber();
        String fileName = stackElement.getFileName();
        String classAndMethodNames = stackElement.getClassName() + "." + stackElement.getMethodName();
        String line;
        // A non-positive line number or a missing file name drops both, leaving only the class and
        // method.
        if (lineNumber > 0 && null != fileName) { //have line, file information 
            line = "\t" + classAndMethodNames + "\t" + fileName + "\t" + lineNumber;
        } else {
            line = "\t" + classAndMethodNames;
        }
        return line + lineTerminator;
    }

    ExceptionEntry Copy() {
        // Deep-copies the inner chain by recursion, while Time and the strings are shared with the
        // source entry.
        return new ExceptionEntry(Time, ExtraInfo, Type, Message, StackTrace, (InnerException != null ? InnerException.Copy() : null));
    }
    
    public boolean Equals(ExceptionEntry other) {
    	return Equals(other, 0);
    }
    
    public boolean Equals(ExceptionEntry other, int level) {
        // Nesting deeper than 10 levels is treated as equal
        if (level >= 10) {
            return true;
        }

        boolean propertiesEqual = equalsProperties(other);
        // Inner exceptions must be both present or both absent; when present, comparison continues
        // one level deeper.
        boolean neitherHasInner = propertiesEqual && this.InnerException == null && other.InnerException == null;
        boolean bothHaveInner = propertiesEqual && (this.InnerException != null && other.InnerException != null);

        if (propertiesEqual && (neitherHasInner || bothHaveInner)) {
            // Check second level
            if (this.InnerException == null) {
                return true;
            } else {
                return this.InnerException.Equals(other.InnerException, level + 1);
            }
        }
        return false;
    }

    private boolean equalsProperties(ExceptionEntry other) {
        // A null other fails the check, and the string fields use null-tolerant Objects.equals.
        return (null != other
                && this.Time.Equals(other.Time)
                && Objects.equals(this.ExtraInfo, other.ExtraInfo)
                && Objects.equals(this.Type, other.Type)
                && Objects.equals(this.Message, other.Message)
                && Objects.equals(this.StackTrace, other.StackTrace));
    }
}
