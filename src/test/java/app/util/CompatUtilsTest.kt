/*
 * Robolectric tests that pin CompatUtils' helpers by their observable results: text and list
 * helpers, stream reading and buffer merging, theme-driven easing, shape treatments and ancestor
 * elevation, coroutine context and resume, the process name, and the Play services ownership and
 * signature check. The file-level suppression lets the tests reach internal members such as
 * DispatchedContinuation's _state. Each test stands alone and shares only the application from
 * RuntimeEnvironment.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.util

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.view.ContextThemeWrapper
import android.view.animation.LinearInterpolator
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import com.google.android.material.R
import com.google.android.material.shape.CutCornerTreatment
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.RoundedCornerTreatment
import java.io.ByteArrayInputStream
import java.util.ArrayDeque
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.internal.DispatchedContinuation
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CompatUtilsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun textAndListHelpers() {
        // The leading blank line and the trailing newline are dropped, the margin up to | is cut,
        // and a line without | stays as written.
        assertEquals("a\n  b", CompatUtils.trimMargin("\n  |a\n  b\n"))
        val builder = StringBuilder()
        // With no transform the element's text is appended and null appends the word null; with a
        // transform its result is appended, so the builder ends as cnull<1>.
        CompatUtils.appendElement(builder, 'c', null)
        CompatUtils.appendElement(builder, null, null)
        CompatUtils.appendElement(builder, 1, { "<$it>" })
        assertEquals("cnull<1>", builder.toString())
        assertEquals(emptyList<Any?>(), CompatUtils.listOfElements())
        assertEquals(listOf(1, 2), CompatUtils.listOfElements(1, 2))
        assertNotSame(CompatUtils.arrayListOfElements(), CompatUtils.arrayListOfElements())
        assertEquals(listOf(1, 2), CompatUtils.arrayListOfElements(1, 2))
        assertEquals(listOf("x"), CompatUtils.singletonListOf("x"))
        assertEquals(2, CompatUtils.lastIndex(listOf(1, 2, 3)))
    }

    @Test
    fun readAllBytesCombinesItsChunks() {
        val bytes = ByteArray(700) { it.toByte() }
        assertArrayEquals(bytes, CompatUtils.readAllBytes(ByteArrayInputStream(bytes)))
        val exact = ByteArray(4)
        // When one buffer already holds the exact total, that buffer itself is returned rather
        // than a copy.
        assertSame(exact, CompatUtils.combineBuffers(ArrayDeque(listOf(exact)), 4))
        val parts = ArrayDeque(listOf(ByteArray(128) { 1 }, ByteArray(512) { 2 }))
        // Asking for 300 bytes takes all 128 bytes of the first buffer and 172 of the second, so
        // index 127 holds 1 and index 299 holds 2.
        val combined = CompatUtils.combineBuffers(parts, 300)
        assertEquals(300, combined.size)
        assertEquals(1, combined[127].toInt())
        assertEquals(2, combined[299].toInt())
    }

    @Test
    fun motionEasingFromTheTheme() {
        val theme = ContextThemeWrapper(app, R.style.Theme_Material3_Light)
        val fallback = LinearInterpolator()
        // In the Material 3 theme the standard easing is a cubic curve, checked against a
        // PathInterpolator with control points 0.2, 0, 0, 1 at input 0.3.
        val bezier = CompatUtils.resolveInterpolator(theme, R.attr.motionEasingStandard, fallback)
        assertEquals(PathInterpolator(0.2f, 0f, 0f, 1f).getInterpolation(0.3f), bezier.getInterpolation(0.3f), 0.001f)
        // The emphasized easing is a path: it ends at 1 and is already past halfway at input 0.5.
        val path = CompatUtils.resolveInterpolator(theme, R.attr.motionEasingEmphasized, fallback)
        assertEquals(1f, path.getInterpolation(1f), 0.001f)
        assertTrue(path.getInterpolation(0.5f) > 0.5f)
        // The bare application has no such attribute set, so the fallback object itself comes
        // back.
        assertSame(fallback, CompatUtils.resolveInterpolator(app, R.attr.motionEasingStandard, fallback))
        // An attribute that is not an easing, such as a colour, is rejected, and so is a control
        // point value of 1.5.
        assertThrows(IllegalArgumentException::class.java) { CompatUtils.resolveInterpolator(theme, R.attr.colorPrimary, fallback) }
        assertThrows(IllegalArgumentException::class.java) { CompatUtils.parseControlPoint(1, arrayOf("0", "1.5")) }
        assertTrue(CompatUtils.hasFunctionSyntax("path(M 0,0)", "path"))
        // The function name must start at the very first character; a leading space fails.
        assertFalse(CompatUtils.hasFunctionSyntax(" path(M 0,0)", "path"))
        // A colour attribute is not an integer, so the given default 7 is returned.
        assertEquals(7, CompatUtils.resolveInteger(theme, R.attr.colorPrimary, 7))
    }

    @Test
    fun shapesAndAncestorElevation() {
        assertTrue(CompatUtils.createTreatment(1) is CutCornerTreatment)
        assertTrue(CompatUtils.createTreatment(0) is RoundedCornerTreatment)
        val theme = ContextThemeWrapper(app, R.style.Theme_MaterialComponents)
        val outer = FrameLayout(theme).apply { elevation = 2f }
        val inner = FrameLayout(theme).apply { elevation = 4f }
        val view = FrameLayout(theme)
        outer.addView(inner)
        inner.addView(view)
        val overlaid = MaterialShapeDrawable.createWithElevationOverlay(theme)
        CompatUtils.updateFromAncestors(view, overlaid)
        // The two ancestors' elevations add up: 2 plus 4 gives 6.
        assertEquals(6f, overlaid.parentAbsoluteElevation, 0f)
        val plain = MaterialShapeDrawable()
        CompatUtils.updateFromAncestors(view, plain)
        // A drawable without an elevation overlay keeps a parent elevation of 0.
        assertEquals(0f, plain.parentAbsoluteElevation, 0f)
    }

    @Test
    fun coroutineContextAndResume() {
        val job = Job()
        assertSame(job, CompatUtils.elementForKey(job, Job))
        assertNull(CompatUtils.elementForKey(job, CoroutineName))
        // Removing a context's only element leaves EmptyCoroutineContext, while removing an absent
        // key returns the same context.
        assertSame(EmptyCoroutineContext, CompatUtils.withoutKey(job, Job))
        assertSame(job, CompatUtils.withoutKey(job, CoroutineName))
        val both = CompatUtils.combineContext(job, CoroutineName("x"))
        assertEquals("x", both[CoroutineName]!!.name)
        assertSame(job, both[Job])

        val results = ArrayList<Result<Any?>>()
        val target = Continuation<Any?>(EmptyCoroutineContext) { results.add(it) }
        val task = DispatchedContinuation(Dispatchers.Unconfined, target)
        // A plain state value reaches the target as a success.
        task._state = "done"
        CompatUtils.resume(task, target, false)
        val failure = IllegalStateException("x")
        task._state = CompletedExceptionally(failure)
        // CompletedExceptionally is unwrapped into a failure carrying the same exception, and it
        // reaches the target through the task.
        CompatUtils.resume(task, task, true)
        assertEquals(listOf(Result.success("done"), Result.failure<Any?>(failure)), results)
    }

    @Test
    fun currentProcessName() {
        // Clearing the cache forces the name to be read again; under Robolectric it equals the
        // package name.
        CompatUtils.cachedProcessName = null
        assertEquals(app.packageName, CompatUtils.currentProcessName())
    }

    @Test
    fun playServicesMustBeOwnedAndSigned() {
        // With no package owning uid 4321, the check fails.
        assertFalse(CompatUtils.isGoogleAppVerified(app, 4321))
        val gms = PackageInfo().apply {
            packageName = "com.google.android.gms"
            applicationInfo = ApplicationInfo().apply { packageName = "com.google.android.gms"; uid = 4321 }
            signatures = arrayOf(Signature("00"))
        }
        shadowOf(app.packageManager).installPackage(gms)
        // After a package is installed for that uid, ownership passes but verification still
        // fails, since the installed signature is not the expected one.
        assertTrue(CompatUtils.checkOpPermission(4321, app, "com.google.android.gms"))
        assertFalse(CompatUtils.isGoogleAppVerified(app, 4321))
    }
}
