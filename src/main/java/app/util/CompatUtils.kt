package app.util

import a6.k_2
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
import bb.l_2
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException
import java.util.ArrayDeque
import java.util.Arrays
import java.util.Collections
import kb.a0_2
import kb.u_2
import mb.g_2
import mb.x_2
import z1.h0_2

class CompatUtils private constructor() {
    companion object {
        @JvmField
        val HEX_DIGITS_UPPER = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F')

        @JvmField
        val HEX_DIGITS_LOWER = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')

        @JvmField
        var cachedProcessName: String? = null

        @JvmField
        var cachedPid: Int = 0

        /**
         * A Char is appended as a single character rather than through toString(). A null element
         * without a transform reaches StringBuilder, which appends the text "null".
         */
        @JvmStatic
        @Throws(IOException::class)
        fun appendElement(builder: StringBuilder, element: Any?, transform: l_2<Any?, CharSequence>?) {
            val sequence: CharSequence?
            if (transform != null) {
                sequence = transform.f(element)
            } else if (element != null && element !is CharSequence) {
                if (element is Char) {
                    (builder as Appendable).append(element)
                    return
                }
                sequence = element.toString()
            } else {
                sequence = element as CharSequence?
            }
            (builder as Appendable).append(sequence)
        }

        /** Joins the queued buffers into one array of [totalLength] bytes. */
        @JvmStatic
        fun combineBuffers(buffers: ArrayDeque<ByteArray>, totalLength: Int): ByteArray {
            // An empty queue yields an empty array even when totalLength is positive.
            if (buffers.isEmpty()) {
                return ByteArray(0)
            }
            val first = buffers.remove()
            // When the first buffer holds exactly totalLength bytes, it is returned as is, without
            // copying.
            if (first.size == totalLength) {
                return first
            }
            var remaining = totalLength - first.size
            // copyOf keeps the first buffer's bytes and pads to totalLength. With buffers of 128
            // and 512 bytes and totalLength 300, the remaining 172 bytes come from the second
            // buffer.
            val result = Arrays.copyOf(first, totalLength)
            // The queue must hold at least totalLength bytes in total, or remove() throws
            // NoSuchElementException.
            while (remaining > 0) {
                val buffer = buffers.remove()
                val bytesToCopy = Math.min(remaining, buffer.size)
                System.arraycopy(buffer, 0, result, totalLength - remaining, bytesToCopy)
                remaining -= bytesToCopy
            }
            return result
        }

        @JvmStatic
        fun createTreatment(type: Int): h6.a_2 {
            return when (type) {
                1 -> m7.d_2()
                else -> m7.i_2()
            }
        }

        @JvmStatic
        fun createDefaultComponent(): m7.e_2 {
            return m7.e_2(0)
        }

        @JvmStatic
        fun elementForKey(element: ua.h_2, key: ua.i_2<*>): ua.h_2? {
            // Keys are compared with equals.
            return if (element.key != key) null else element
        }

        @JvmStatic
        fun lastIndex(list: List<*>): Int {
            return list.size - 1
        }

        /**
         * Accepts 0 and 1 inclusive. A non-numeric entry throws NumberFormatException from
         * toFloat().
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
            // A failed lookup leaves the cache null, so later calls try again.
            if (cachedProcessName == null) {
                if (Build.VERSION.SDK_INT >= 28) {
                    cachedProcessName = Application.getProcessName()
                } else {
                    // Before API 28 the name is read from /proc/<pid>/cmdline, using the cached
                    // pid after the first call.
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
                            // Disk reads are allowed only while the file is opened. The previous
                            // thread policy is restored in finally even if opening fails.
                            val policy = StrictMode.allowThreadDiskReads()
                            val opened: BufferedReader
                            try {
                                opened = BufferedReader(FileReader(path))
                            } finally {
                                StrictMode.setThreadPolicy(policy)
                            }
                            reader = opened
                            val line = opened.readLine()
                            f0.h_2.l(line)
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
                    cachedProcessName = name
                }
            }
            return cachedProcessName
        }

        @JvmStatic
        fun isGoogleAppVerified(context: Context, uid: Int): Boolean {
            // The uid must own the package according to AppOps before its signature is examined.
            if (!checkOpPermission(uid, context, "com.google.android.gms")) {
                return false
            }

            val pm = context.packageManager
            val packageInfo: PackageInfo?
            try {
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

            val signatureVerifier = y5.i_2.b(context)
            if (packageInfo == null) {
                return false
            }
            // If the first check on packageInfo fails, the second variant must pass and y5.h_2.a
            // must also accept the context. Otherwise the result is false.
            if (!y5.i_2.e(packageInfo, false)) {
                if (!y5.i_2.e(packageInfo, true)) {
                    return false
                }
                if (!y5.h_2.a(signatureVerifier.S as Context)) {
                    Log.w("GoogleSignatureVerifier", "Test-keys aren't accepted on this build.")
                    return false
                }
            }
            return true
        }

        /** Checks whether [value] has the form `name(...)`. */
        @JvmStatic
        fun hasFunctionSyntax(value: String, name: String): Boolean {
            // Example: "cubic-bezier(0.4,0,0.2,1)" matches the name "cubic-bezier". The name must
            // start the string exactly, with no leading space.
            return value.startsWith(name + "(") && value.endsWith(")")
        }

        @JvmStatic
        fun singletonListOf(element: Any?): List<Any?> {
            return Collections.singletonList(element)
        }

        @JvmStatic
        fun listOfElements(vararg elements: Any?): List<*> {
            return if (elements.size > 0) ib.j_2.F(elements) else sa.m_2.S
        }

        @JvmStatic
        fun withoutKey(element: ua.h_2, key: ua.i_2<*>): ua.j_2 {
            return if (element.key == key) ua.k_2.S else element
        }

        @JvmStatic
        fun arrayListOfElements(vararg elements: Any?): ArrayList<Any?> {
            // Always returns a new ArrayList, even for no elements.
            return if (elements.size == 0) ArrayList() else ArrayList(sa.f_2(elements, true))
        }

        @JvmStatic
        fun combineContext(element: ua.h_2, context: ua.j_2): ua.j_2 {
            return o0.e_2.H(element, context)
        }

        /** Returns the integer value of the theme attribute, or [defaultValue] if it is not an integer. */
        @JvmStatic
        fun resolveInteger(context: Context, attrResId: Int, defaultValue: Int): Int {
            // Only decimal integers count. A value of any other type, including a hex integer,
            // falls back to defaultValue.
            val value: TypedValue? = u_2.v(context, attrResId)
            return if (value != null && value.type == TypedValue.TYPE_INT_DEC) value.data else defaultValue
        }

        @JvmStatic
        fun resolveInterpolator(context: Context, attrResId: Int, defaultInterpolator: Interpolator): TimeInterpolator {
            val value = TypedValue()
            // An unresolved attribute gives the default. A resolved value that is not a string
            // throws.
            if (!context.theme.resolveAttribute(attrResId, value, true)) {
                return defaultInterpolator
            }
            if (value.type != TypedValue.TYPE_STRING) {
                throw IllegalArgumentException("Motion easing theme attribute must be an @interpolator resource for ?attr/motionEasing*Interpolator attributes or a string for ?attr/motionEasing* attributes.")
            }
            val string: CharSequence? = value.string
            val easing = string.toString()
            // Strings in neither function form are taken as an interpolator resource and loaded by
            // resourceId.
            if (!hasFunctionSyntax(easing, "cubic-bezier") && !hasFunctionSyntax(easing, "path")) {
                return AnimationUtils.loadInterpolator(context, value.resourceId)
            }
            val interpolator: Interpolator
            if (hasFunctionSyntax(easing, "cubic-bezier")) {
                // 13 is the length of "cubic-bezier(". "cubic-bezier(0.4,0,0.2,1)" yields the four
                // values 0.4, 0, 0.2 and 1, each checked to lie in [0, 1].
                val controlPoints = easing.substring(13, easing.length - 1)
                    .split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (controlPoints.size != 4) {
                    throw IllegalArgumentException(
                        "Motion easing theme attribute must have 4 control points if using bezier curve format; instead got: "
                                + controlPoints.size
                    )
                }
                interpolator = b2.a_2.b(
                    parseControlPoint(0, controlPoints),
                    parseControlPoint(1, controlPoints),
                    parseControlPoint(2, controlPoints),
                    parseControlPoint(3, controlPoints)
                )
            } else {
                if (!hasFunctionSyntax(easing, "path")) {
                    throw IllegalArgumentException("Invalid motion easing type: " + easing)
                }
                // 5 is the length of "path(". Only the text between the parentheses is passed on.
                interpolator = b2.a_2.c(f0.h_2.r(easing.substring(5, easing.length - 1)))
            }
            return interpolator
        }

        @JvmStatic
        fun resume(task: a0_2<*>, delegate: ua.e_2<Any?>, undispatched: Boolean) {
            val state = task.i()
            val exception = task.f(state)
            val result: Any? = if (exception != null) {
                z7.b_2.d(exception)
            } else {
                task.g(state)
            }
            if (undispatched) {
                @Suppress("UNCHECKED_CAST")
                val dispatched = delegate as g_2<Any?>
                val continuation = dispatched.W
                val context = continuation.c()
                val oldValue = x_2.b(context, dispatched.Y)
                if (oldValue !== x_2.a) {
                    k_2.U(continuation, context)
                }
                // The value from x_2.b is handed back to x_2.a in finally, so the context is
                // restored even when d throws.
                try {
                    continuation.d(result)
                } finally {
                    x_2.a(context, oldValue)
                }
            } else {
                delegate.d(result)
            }
        }

        /** Sums the values of all ancestor views and stores the total in the drawable's state. */
        @JvmStatic
        fun updateFromAncestors(view: View, drawable: m7.g_2) {
            val overlay = drawable.S.b
            // Ancestor values are summed only when the overlay exists and its flag a is set.
            if (overlay != null && overlay.a) {
                var parent: ViewParent? = view.parent
                var total = 0.0f
                // The walk stops at the first parent that is not a View. Example: ancestors with
                // values 2 and 4 give a total of 6.
                while (parent is View) {
                    total += h0_2.i(parent)
                    parent = parent.parent
                }
                val state = drawable.S
                // n() is called only when the total changes.
                if (state.m != total) {
                    state.m = total
                    drawable.n()
                }
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun readAllBytes(input: w8.d_2): ByteArray {
            val buffers = ArrayDeque<ByteArray>(20)
            // highestOneBit(0) is 0, so the first chunk is 128 bytes.
            var bufferSize = Math.min(8192, Math.max(128, Integer.highestOneBit(0) * 2))
            var totalLength = 0
            // 2147483639 is the largest array size that is allowed.
            while (totalLength < 2147483639) {
                val chunkSize = Math.min(bufferSize, 2147483639 - totalLength)
                val buffer = ByteArray(chunkSize)
                buffers.add(buffer)
                var offset = 0
                while (offset < chunkSize) {
                    val read = input.read(buffer, offset, chunkSize - offset)
                    // At end of input only the totalLength bytes actually read are combined, so a
                    // partly filled last chunk is trimmed. A 700-byte input fills chunks of 128
                    // and 512 bytes and puts 60 bytes into a 2048-byte chunk.
                    if (read == -1) {
                        return combineBuffers(buffers, totalLength)
                    }
                    offset += read
                    totalLength += read
                }
                // Chunks grow fourfold below 4096 bytes and twofold after that: 128, 512, 2048,
                // 8192, 16384 and so on. Long arithmetic keeps the growth from overflowing before
                // it is clamped to the Int range.
                val nextSize = bufferSize.toLong() * (if (bufferSize < 4096) 4 else 2)
                bufferSize = if (nextSize > 2147483647L) {
                    Int.MAX_VALUE
                } else if (nextSize < -2147483648L) {
                    Int.MIN_VALUE
                } else {
                    nextSize.toInt()
                }
            }
            // At the size cap, one more byte means the input cannot fit in an array.
            if (input.read() != -1) {
                throw OutOfMemoryError("input is too large to fit in a byte array")
            }
            return combineBuffers(buffers, 2147483639)
        }

        /** Removes leading whitespace followed by "|" from every line; blank first and last lines are dropped. */
        @JvmStatic
        fun trimMargin(text: String): String {
            if (jb.i_2.H("|")) {
                throw IllegalArgumentException("marginPrefix must be non-blank string.")
            }
            val lineSequence = jb.i_2.J(text, arrayOf("\r\n", "\n", "\r"), false, 0)
            val lines: List<*> = ib.i_2.L(ib.f_2(lineSequence, androidx.fragment.app.h_2(6, text)))
            val length = text.length
            val lastIndex = lastIndex(lines)
            val result = ArrayList<String>()
            var index = 0
            for (element in lines) {
                val nextIndex = index + 1
                // index goes negative only after Int overflow, i.e. after more than Int.MAX_VALUE
                // lines.
                if (index < 0) {
                    throw ArithmeticException("Index overflow has happened.")
                }
                val current = element as String
                var stripped: String? = null
                val line: String?
                if (index != 0 && index != lastIndex || !jb.i_2.H(current)) {
                    val currentLength = current.length
                    var firstNonBlank = 0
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
                    // The margin is stripped only when the first non-whitespace character is "|".
                    // Other lines, including all-whitespace ones, stay unchanged. Example: "\n
                    // |a\n  b\n" becomes "a\n  b".
                    if (firstNonBlank != -1 && jb.i_2.R(current, "|", firstNonBlank, false)) {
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
            // Lines are joined with "\n" whatever separator the input used.
            val builder = StringBuilder(length)
            sa.k_2.z(result, builder, "\n", "", "", -1, "...", null)
            return builder.toString()
        }

        @JvmStatic
        fun checkOpPermission(uid: Int, context: Context, packageName: String): Boolean {
            val wrapper = h6.b_2.a(context)
            var allowed = false
            try {
                val appOps = wrapper.T.getSystemService("appops") as AppOpsManager?
                if (appOps == null) {
                    throw NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null")
                }
                // checkPackage throws SecurityException when the uid does not own packageName,
                // which yields false. A missing AppOps service throws NullPointerException, which
                // is not caught.
                appOps.checkPackage(uid, packageName)
                allowed = true
            } catch (e: SecurityException) {
            }
            return allowed
        }
    }
}
