/*
 * Tests the http4s instances in two ways: building a request and reading it back, and sending one
 * to a real local server.
 */
package chm

import java.net.InetSocketAddress
import com.sun.net.httpserver.HttpServer
import cats.effect.IO
import org.http4s.{Request => HRequest, Response => HResponse}
import org.junit.Test
import org.junit.Assert._
import Http4sInstances._

class RequestTest {
  val req = implicitly[HttpRequest[IO, HRequest[IO]]]

  /**
   * The expected Request has the method upper-cased, content type None, the Authorization header
   * ahead of the caller's headers, and the header with an empty value list dropped.
   */
  @Test def consThenToRequest(): Unit = {
    val r = req.cons("post", "http://localhost/a?b=1", Some("hi"), Some(Auth("user", "pw")),
      List(Header("X-One", List("1")), Header("X-None", Nil))).right.get
    assertEquals(Request("POST", "http://localhost/a?b=1", Some("hi"), None,
      List(Header("Authorization", List("Basic dXNlcjpwdw==")), Header("X-One", List("1")))),
      req.toRequest(r).unsafeRunSync())
    // A malformed URL and an invalid method name must each come back as Left rather than throw.
    assertTrue(req.cons("GET", "http://[x", None, None, Nil).isLeft)
    assertTrue(req.cons("@", "http://localhost/", None, None, Nil).isLeft)
  }

  @Test def execute(): Unit = {
    val body = "x" * 60000
    // Port 0 asks the OS for a free port, which is read back later through getAddress.
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/", e => {
      e.sendResponseHeaders(201, body.length)
      e.getResponseBody.write(body.getBytes)
      e.close()
    })
    server.start()
    // The try/finally stops the server even if execute or an assertion fails.
    try {
      val r = req.cons("GET", s"http://127.0.0.1:${server.getAddress.getPort}/", None, None, Nil).right.get
      val o = implicitly[HttpIO[IO, Http4sRequest, HRequest[IO], HResponse[IO]]].execute(Http4sRequest())(r).unsafeRunSync()
      val res = implicitly[HttpResponse[IO, HResponse[IO]]]
      assertEquals(201, res.status(o))
      assertEquals(Response(201, body, Nil, Nil), res.cons(o).unsafeRunSync())
    } finally server.stop(0)
  }
}
