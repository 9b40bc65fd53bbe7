/*
 * The replacement servers by host: registerAll() puts each one into StubServers. The tests and the README's start
 * command call it after StubServers.start(). One line per host.
 */
package com.rennono.nasagant.stubs

object StubHosts {
    fun registerAll() {
        StubServers.hosts["tvpair-host.example"] = TvPairRelay::handle
        StubServers.hosts["sync.example"] = SyncServer::handle
        StubServers.hosts["api.feedback.example"] = FeedbackServer::handle
        StubServers.hosts["nasagent.example"] = NasagentSite::handle
        StubServers.hosts["push.example"] = PushStub::handle
        StubServers.hosts["nas.example"] = NasStub(java.io.File("target/nas").apply { mkdirs() })::handle
    }
}
