/*
 * Defines plain HTTP value types and three type classes that let a client library plug in.
 * HttpRequest builds the library's request R from plain arguments, giving Left with a message on
 * bad input, and maps R back to Request. HttpIO runs R with caller-supplied resources, and
 * HttpResponse reads the status and body. Fatal turns a Left into a failed Sync effect.
 */
package chm

import cats.effect.Sync

case class Auth(user: String, password: String)

case class Header(name: String, values: List[String])

case class Request(
  method: String,
  url: String,
  body: Option[String],
  contentType: Option[String],
  headers: List[Header])

case class Response(status: Int, body: String, headers: List[Header], cookies: List[String])

trait HttpRequest[F[_], R] {
  def cons(method: String, url: String, body: Option[String], auth: Option[Auth], headers: List[Header]): Either[String, R]
  def toRequest(req: R): F[Request]
}

trait HttpResponse[F[_], R] {
  def status(response: R): Int
  def cons(res: R): F[Response]
}

trait HttpIO[F[_], Resources, Req, Res] {
  def execute(resources: Resources)(request: Req): F[Res]
}

case class Fatal(message: String) extends Exception(message)

object Fatal {
  // A Left fails the effect with a Fatal that holds its text.
  def fromEither[F[_], A](e: Either[String, A])(implicit F: Sync[F]): F[A] =
    e.fold(m => F.raiseError(Fatal(m)), F.pure)
}
