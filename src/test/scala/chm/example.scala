package chm

import cats.effect.IO
import org.http4s.{Request => HRequest, Response => HResponse}
import Http4sInstances._

// Builds a request from the arguments (method, URL, optional body), sends it and prints the response.
object Example {
  def main(args: Array[String]): Unit = {
    val req = implicitly[HttpRequest[IO, HRequest[IO]]]
    val res = implicitly[HttpResponse[IO, HResponse[IO]]]
    val io = implicitly[HttpIO[IO, Http4sRequest, HRequest[IO], HResponse[IO]]]
    req.cons(args(0), args(1), args.lift(2), Some(Auth("user", "secret")), List(Header("Accept", List("*/*")))) match {
      case Left(e) => println(e)
      case Right(r) =>
        println(req.toRequest(r).unsafeRunSync())
        val out = io.execute(Http4sRequest())(r).flatMap(o => res.cons(o).map(p => s"${res.status(o)}\n$p"))
        println(out.unsafeRunSync())
    }
  }
}
