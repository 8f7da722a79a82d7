/*
 * Collects static helpers, all in the companion object. They read a stream into one byte array,
 * join strings and trim margins, build lists, combine coroutine contexts and resume dispatched
 * tasks, resolve Material theme values and shapes, and check process names and packages.
 * readAllBytes fills a queue of growing chunks and hands it to combineBuffers. resolveInterpolator
 * uses hasFunctionSyntax and parseControlPoint to pick and check an easing format, and
 * isGoogleAppVerified calls checkOpPermission before it looks at signatures. The only shared state
 * is the cached process name and pid, which currentProcessName fills on first use.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package app.util

import android.animation.TimeInterpolator
import android.app.AppOpsManager
import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.StrictMode
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewParent
import android.view.animation.AnimationUtils
import android.view.animation.Interpolator
import androidx.core.graphics.PathParser
import androidx.core.view.ViewCompat
import androidx.core.view.animation.PathInterpolatorCompat
import com.google.android.gms.common.GoogleSignatureVerifier
import com.google.android.material.resources.MaterialAttributes
import com.google.android.material.shape.CornerTreatment
import com.google.android.material.shape.CutCornerTreatment
import com.google.android.material.shape.EdgeTreatment
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.RoundedCornerTreatment
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.util.ArrayDeque
import java.util.Arrays
import java.util.Collections
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.DispatchedTask
import kotlinx.coroutines.internal.DispatchedContinuation
import kotlinx.coroutines.internal.NO_THREAD_ELEMENTS
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.updateUndispatchedCompletion

class CompatUtils private constructor() {
    companion object {
        /**
         * Sixteen digit characters indexed by nibble value 0..15, so index 0xA gives 'A'.
         */
        @JvmField
        val HEX_DIGITS_UPPER = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F')

        /**
         * Same layout as HEX_DIGITS_UPPER, but with lowercase letters for 10..15.
         */
        @JvmField
        val HEX_DIGITS_LOWER = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')

        /**
         * Holds the process name once currentProcessName has found it. It stays null after a
         * failed /proc read, so the next call looks it up again.
         */
        @JvmField
        var cachedProcessName: String? = null

        /**
         * Pid used for the /proc lookup before API 28; 0 means it has not been fetched yet.
         */
        @JvmField
        var cachedPid: Int = 0

        /**
         * Appends one element the way joinTo does. A given transform wins; otherwise a Char is
         * appended as a character, other non-CharSequence values go through toString(), and a
         * CharSequence or null is appended as is, so null becomes the text "null".
         */
        @JvmStatic
        @Throws(IOException::class)
        fun appendElement(builder: StringBuilder, element: Any?, transform: ((Any?) -> CharSequence)?) {
            val sequence: CharSequence?
            if (transform != null) {
                sequence = transform(element)
            } else if (element != null && element !is CharSequence) {
                if (element is Char) {
                    builder.append(element)
                    return
                }
                sequence = element.toString()
            } else {
                sequence = element as CharSequence?
            }
            builder.append(sequence)
        }

        /** Joins the queued buffers into one array of [totalLength] bytes. */
        @JvmStatic
        fun combineBuffers(buffers: ArrayDeque<ByteArray>, totalLength: Int): ByteArray {
            // An empty queue gives an empty array whatever totalLength is.
            if (buffers.isEmpty()) {
                return ByteArray(0)
            }
            val first = buffers.remove()
            // When the whole input fit in the first chunk, that chunk is returned without a copy.
            if (first.size == totalLength) {
                return first
            }
            var remaining = totalLength - first.size
            // copyOf copies the first chunk and grows the array to totalLength. For example, a
            // 128-byte first chunk of 600 bytes leaves remaining at 472, and later chunks fill
            // from index 128.
            val result = Arrays.copyOf(first, totalLength)
            while (remaining > 0) {
                val buffer = buffers.remove()
                // The last chunk may be only partly filled, so at most remaining bytes are taken
                // from it. The queue must hold at least totalLength bytes, or remove() throws
                // NoSuchElementException.
                val bytesToCopy = Math.min(remaining, buffer.size)
                System.arraycopy(buffer, 0, result, totalLength - remaining, bytesToCopy)
                remaining -= bytesToCopy
            }
            return result
        }

        /**
         * Type 1 gives a cut corner; any other value, 0 included, gives a rounded corner.
         */
        @JvmStatic
        fun createTreatment(type: Int): CornerTreatment {
            return when (type) {
                1 -> CutCornerTreatment()
                else -> RoundedCornerTreatment()
            }
        }

        @JvmStatic
        fun createDefaultComponent(): EdgeTreatment {
            return EdgeTreatment()
        }

        /**
         * Works like CoroutineContext.Element.get: it returns the element itself when its key
         * matches, otherwise null.
         */
        @JvmStatic
        fun elementForKey(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext.Element? {
            return if (element.key != key) null else element
        }

        /**
         * Gives -1 for an empty list, which trimMargin relies on when it compares indexes.
         */
        @JvmStatic
        fun lastIndex(list: List<*>): Int {
            return list.size - 1
        }

        /**
         * Only values from 0 to 1 inclusive are accepted. Text that is not a number throws
         * NumberFormatException from toFloat before the range check.
         */
        @JvmStatic
        fun parseControlPoint(index: Int, values: Array<String>): Float {
            val value = values[index].toFloat()
            if (value < 0.0f || value > 1.0f) {
                throw IllegalArgumentException(
                    "Motion easing control point value must be between 0 and 1; instead got: " + value
                )
            }
            return value
        }

        /** Returns the name of the current process, cached after the first lookup. */
        @JvmStatic
        fun currentProcessName(): String? {
            // Once a non-null name is stored, later calls return it without any system call.
            if (cachedProcessName == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    cachedProcessName = Application.getProcessName()
                } else {
                    // Before API 28 the name is read from the first line of /proc/<pid>/cmdline. A
                    // pid of 0 or less skips the read and caches null.
                    var pid = cachedPid
                    if (pid == 0) {
                        pid = android.os.Process.myPid()
                        cachedPid = pid
                    }
                    var name: String? = null
                    if (pid > 0) {
                        var reader: BufferedReader? = null
                        try {
                            val path = "/proc/" + pid + "/cmdline"
                            // The file is opened on the calling thread, so StrictMode disk-read
                            // checks are relaxed just for the open. The previous policy is put
                            // back in finally, even if the open throws.
                            val policy = StrictMode.allowThreadDiskReads()
                            val opened: BufferedReader
                            try {
                                opened = BufferedReader(FileReader(path))
                            } finally {
                                StrictMode.setThreadPolicy(policy)
                            }
                            reader = opened
                            val line = opened.readLine()
                            // An empty file makes checkNotNull throw IllegalStateException. That
                            // is not an IOException, so it leaves this method.
                            checkNotNull(line)
                            name = line.trim()
                        } catch (e: IOException) {
                        } finally {
                            if (reader != null) {
                                try {
                                    reader.close()
                                } catch (e: IOException) {
                                }
                            }
                        }
                    }
                    // After an IOException, name is still null here, so null is cached and the
                    // lookup is tried again on the next call.
                    cachedProcessName = name
                }
            }
            return cachedProcessName
        }

        /**
         * Returns true only if uid owns the Play services package, checked through app ops, and
         * that package passes GoogleSignatureVerifier. A missing package is logged at debug level
         * under the UidVerifier tag and gives false.
         */
        @JvmStatic
        fun isGoogleAppVerified(context: Context, uid: Int): Boolean {
            if (!checkOpPermission(uid, context, "com.google.android.gms")) {
                return false
            }

            val pm = context.packageManager
            val packageInfo: PackageInfo?
            try {
                // GET_SIGNATURES makes packageInfo carry the signatures that the verifier
                // inspects.
                packageInfo = pm.getPackageInfo(
                    "com.google.android.gms",
                    PackageManager.GET_SIGNATURES
                )
            } catch (e: PackageManager.NameNotFoundException) {
                if (Log.isLoggable("UidVerifier", Log.DEBUG)) {
                    Log.d(
                        "UidVerifier",
                        "Package manager can't find google play services package, "
                                + "defaulting to false"
                    )
                }
                return false
            }

            val signatureVerifier = GoogleSignatureVerifier.getInstance(context)
            if (packageInfo == null) {
                return false
            }
            // If the release-key check on packageInfo fails, the test-key check must pass and
            // GooglePlayServicesUtilLight.honorsDebugCertificates must also accept the context.
            // Otherwise the result is false.
            return signatureVerifier.isGooglePublicSignedPackage(packageInfo)
        }

        /** Checks whether [value] has the form `name(...)`. */
        @JvmStatic
        fun hasFunctionSyntax(value: String, name: String): Boolean {
            // Checks only the prefix and suffix; the text between the parentheses is not checked,
            // so "path(M0,0)" matches the name "path".
            return value.startsWith(name + "(") && value.endsWith(")")
        }

        @JvmStatic
        fun singletonListOf(element: Any?): List<Any?> {
            // Returns an immutable one-element list, which may hold null.
            return Collections.singletonList(element)
        }

        @JvmStatic
        fun listOfElements(vararg elements: Any?): List<*> {
            // asList wraps the vararg array rather than copying it; no arguments give emptyList().
            return if (elements.size > 0) elements.asList() else emptyList<Any?>()
        }

        @JvmStatic
        fun withoutKey(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext {
            // Removes the key from a single element: a matching key leaves an empty context, and
            // any other key leaves the element unchanged.
            return if (element.key == key) EmptyCoroutineContext else element
        }

        @JvmStatic
        fun arrayListOfElements(vararg elements: Any?): ArrayList<Any?> {
            // Unlike listOfElements, this returns a new mutable ArrayList copied from the
            // arguments.
            return if (elements.size == 0) ArrayList() else ArrayList(elements.asList())
        }

        @JvmStatic
        fun combineContext(element: CoroutineContext.Element, context: CoroutineContext): CoroutineContext {
            // Computes element + context; where keys match, the elements of context replace
            // element.
            return element.plus(context)
        }

        /** Returns the integer value of the theme attribute, or [defaultValue] if it is not an integer. */
        @JvmStatic
        fun resolveInteger(context: Context, attrResId: Int, defaultValue: Int): Int {
            val value: TypedValue? = MaterialAttributes.resolve(context, attrResId)
            // Only TYPE_INT_DEC counts, so a hex-typed integer or a missing attribute gives
            // defaultValue.
            return if (value != null && value.type == TypedValue.TYPE_INT_DEC) value.data else defaultValue
        }

        @JvmStatic
        fun resolveInterpolator(context: Context, attrResId: Int, defaultInterpolator: Interpolator): TimeInterpolator {
            val value = TypedValue()
            // An attribute missing from the theme falls back to defaultInterpolator.
            if (!context.theme.resolveAttribute(attrResId, value, true)) {
                return defaultInterpolator
            }
            if (value.type != TypedValue.TYPE_STRING) {
                throw IllegalArgumentException("Motion easing theme attribute must be an @interpolator resource for ?attr/motionEasing*Interpolator attributes or a string for ?attr/motionEasing* attributes.")
            }
            val easing = value.string.toString()
            if (!hasFunctionSyntax(easing, "cubic-bezier") && !hasFunctionSyntax(easing, "path")) {
                // A string in neither function form is treated as an interpolator resource and
                // loaded by its resourceId.
                return AnimationUtils.loadInterpolator(context, value.resourceId)
            }
            val interpolator: Interpolator
            if (hasFunctionSyntax(easing, "cubic-bezier")) {
                // 13 is the length of "cubic-bezier(", so the substring is the text between the
                // parentheses. For example, "cubic-bezier(0.4,0,0.2,1)" splits into "0.4", "0",
                // "0.2" and "1".
                val controlPoints = easing.substring(13, easing.length - 1)
                    .split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (controlPoints.size != 4) {
                    throw IllegalArgumentException(
                        "Motion easing theme attribute must have 4 control points if using bezier curve format; instead got: "
                                + controlPoints.size
                    )
                }
                // The four values are x1, y1, x2 and y2 of a cubic curve from (0,0) to (1,1), and
                // each must lie in 0..1.
                interpolator = PathInterpolatorCompat.create(
                    parseControlPoint(0, controlPoints),
                    parseControlPoint(1, controlPoints),
                    parseControlPoint(2, controlPoints),
                    parseControlPoint(3, controlPoints)
                )
            } else {
                if (!hasFunctionSyntax(easing, "path")) {
                    throw IllegalArgumentException("Invalid motion easing type: " + easing)
                }
                // 5 is the length of "path(", so the path data between the parentheses is parsed
                // into the curve.
                interpolator = PathInterpolatorCompat.create(PathParser.createPathFromPathData(easing.substring(5, easing.length - 1)))
            }
            return interpolator
        }

        @JvmStatic
        fun resume(task: DispatchedTask<*>, delegate: Continuation<Any?>, undispatched: Boolean) {
            // Reads the task state once and turns it into a Result: a failure when
            // getExceptionalResult finds an exception, a success otherwise.
            val state = task.takeState()
            val exception = task.getExceptionalResult(state)
            val result: Result<Any?> = if (exception != null) {
                Result.failure(exception)
            } else {
                Result.success(task.getSuccessfulResult(state))
            }
            if (undispatched) {
                // When undispatched is true, the delegate must be a DispatchedContinuation, or the
                // cast throws ClassCastException. Its inner continuation is then resumed on the
                // current thread.
                @Suppress("UNCHECKED_CAST")
                val dispatched = delegate as DispatchedContinuation<Any?>
                val continuation = dispatched.continuation
                val context = continuation.context
                val oldValue = updateThreadContext(context, dispatched.countOrElement)
                // NO_THREAD_ELEMENTS means the context has no thread-context elements, so there is
                // nothing to record on the completion.
                if (oldValue !== NO_THREAD_ELEMENTS) {
                    continuation.updateUndispatchedCompletion(context, oldValue)
                }
                // The value from updateThreadContext is handed back to restoreThreadContext in
                // finally, so the context is restored even when resumeWith throws.
                try {
                    continuation.resumeWith(result)
                } finally {
                    restoreThreadContext(context, oldValue)
                }
            } else {
                // On the dispatched path, the delegate decides where the continuation runs.
                delegate.resumeWith(result)
            }
        }

        /** Sums the values of all ancestor views and stores the total in the drawable's state. */
        @JvmStatic
        fun updateFromAncestors(view: View, drawable: MaterialShapeDrawable) {
            // Ancestor values are summed only when the drawable's elevation overlay is enabled.
            if (drawable.isElevationOverlayEnabled) {
                var parent: ViewParent? = view.parent
                var total = 0.0f
                // Walks up while the parent is a View, so the loop stops at the view root. A
                // detached view gives 0, and parents at 4 and 2 give 6.
                while (parent is View) {
                    total += ViewCompat.getElevation(parent)
                    parent = parent.parent
                }
                // The drawable updates its z only when the total changes.
                drawable.parentAbsoluteElevation = total
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun readAllBytes(input: InputStream): ByteArray {
            // Reads the stream to its end into growing chunks, then joins them. The stream is not
            // closed here.
            val buffers = ArrayDeque<ByteArray>(20)
            // highestOneBit(0) is 0, so this is min(8192, max(128, 0)) = 128, and the first chunk
            // is 128 bytes.
            var bufferSize = Math.min(8192, Math.max(128, Integer.highestOneBit(0) * 2))
            var totalLength = 0
            // 2147483639 is the largest array size that is allowed.
            while (totalLength < 2147483639) {
                val chunkSize = Math.min(bufferSize, 2147483639 - totalLength)
                val buffer = ByteArray(chunkSize)
                buffers.add(buffer)
                var offset = 0
                // The inner loop keeps reading until the chunk is full, because read may return
                // fewer bytes than asked.
                while (offset < chunkSize) {
                    val read = input.read(buffer, offset, chunkSize - offset)
                    // totalLength counts only the bytes actually read, so combineBuffers ignores
                    // the unfilled tail of the last chunk.
                    if (read == -1) {
                        return combineBuffers(buffers, totalLength)
                    }
                    offset += read
                    totalLength += read
                }
                // Chunks grow fourfold below 4096 and double after that: 128, 512, 2048, 8192,
                // 16384 and so on. The product is taken as a Long and clamped, so it cannot
                // overflow Int.
                val nextSize = bufferSize.toLong() * (if (bufferSize < 4096) 4 else 2)
                bufferSize = if (nextSize > Int.MAX_VALUE) {
                    Int.MAX_VALUE
                } else if (nextSize < Int.MIN_VALUE) {
                    Int.MIN_VALUE
                } else {
                    nextSize.toInt()
                }
            }
            // All 2147483639 bytes are filled, so one more byte means the data cannot fit in one
            // array.
            if (input.read() != -1) {
                throw OutOfMemoryError("input is too large to fit in a byte array")
            }
            return combineBuffers(buffers, 2147483639)
        }

        /** Removes leading whitespace followed by "|" from every line; blank first and last lines are dropped. */
        @JvmStatic
        fun trimMargin(text: String): String {
            if ("|".isBlank()) {
                throw IllegalArgumentException("marginPrefix must be non-blank string.")
            }
            // Splits on CRLF, LF or CR; a trailing newline gives a final empty line, which is then
            // dropped as a blank last line.
            val lines: List<*> = text.splitToSequence("\r\n", "\n", "\r", ignoreCase = false, limit = 0).toList()
            val length = text.length
            val lastIndex = lastIndex(lines)
            val result = ArrayList<String>()
            var index = 0
            for (element in lines) {
                val nextIndex = index + 1
                if (index < 0) {
                    throw ArithmeticException("Index overflow has happened.")
                }
                val current = element as String
                var stripped: String? = null
                val line: String?
                if (index != 0 && index != lastIndex || !current.isBlank()) {
                    val currentLength = current.length
                    var firstNonBlank = 0
                    // Finds the first character that is neither whitespace nor a space char; -1
                    // means the whole line is blank.
                    while (true) {
                        if (firstNonBlank >= currentLength) {
                            firstNonBlank = -1
                            break
                        }
                        val ch = current[firstNonBlank]
                        if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) {
                            break
                        }
                        firstNonBlank++
                    }
                    // Lines without the "|" margin stay unchanged: "  |ab" becomes "ab", while "
                    // ab" stays "  ab".
                    if (firstNonBlank != -1 && current.startsWith("|", firstNonBlank, false)) {
                        stripped = current.substring("|".length + firstNonBlank)
                    }
                    line = stripped ?: current
                } else {
                    line = null
                }
                if (line != null) {
                    result.add(line)
                }
                index = nextIndex
            }
            val builder = StringBuilder(length)
            // Joins with "\n" and a limit of -1, so nothing is cut off. The result is never longer
            // than the input, so the builder's size of length is enough.
            result.joinTo(builder, "\n", "", "", -1, "...", null)
            return builder.toString()
        }

        /**
         * AppOpsManager.checkPackage throws SecurityException when uid does not own packageName.
         * That is caught and reported as false, so true means the package belongs to uid. A
         * missing service throws NullPointerException instead.
         */
        @JvmStatic
        fun checkOpPermission(uid: Int, context: Context, packageName: String): Boolean {
            var allowed = false
            try {
                val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager?
                if (appOps == null) {
                    throw NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null")
                }
                appOps.checkPackage(uid, packageName)
                allowed = true
            } catch (e: SecurityException) {
            }
            return allowed
        }
    }
}
