package app.task

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaskAuthorityManagerTest {
    @Test
    fun aTaskKeepsItsClientUntilEveryBindingIsReleased() {
        TaskAuthorityManager.bind("t1", "client.a")
        TaskAuthorityManager.bind("t1", "client.b")
        TaskAuthorityManager.unbind("t1")
        assertEquals("client.b", TaskAuthorityManager.getAuthority("t1"))
        TaskAuthorityManager.unbind("t1")
        assertNull(TaskAuthorityManager.getAuthority("t1"))
        TaskAuthorityManager.unbind("t1")
        assertNull(TaskAuthorityManager.getAuthority(""))
    }
}
