/*
 * Adapts http4s to the chm HttpIO, HttpRequest and HttpResponse abstractions. A request is built
 * from a plain method, url, body, auth and headers, then sent through a blaze client whose
 * response body is read into memory. The response becomes a chm Response holding status and body
 * text. A missing response becomes a Left message, which the HttpIO instance lifts into F through
 * Fatal.fromEither.
 */
package chm

import fs2.text.utf8Encode
import cats.data._
import cats.effect._
import cats.implicits._
import org.http4s.{Header => HHeader,Request => HRequest,_}
import org.http4s.util.CaseInsensitiveString
import org.http4s.client.blaze.Http1Client
import org.http4s.headers.Authorization

case class Http4sRequest()

object Http4sRequest extends Http4sRequestInstances {
  import org.http4s.Response

  def execute[F[_] : Effect](request: HRequest[F]): EitherT[F,String,Response[F]] =
    EitherT(makeRequest(request))

  def makeRequest[F[_] : Effect](request: HRequest[F]): F[Either[String,Response[F]]] = {
    val s = for {
      client <- Http1Client.stream[F]()
      // Body bytes are collected inside fetch and re-emitted as an in-memory stream, because the
      // connection's body can't be read after fetch returns.
      response <- fs2.Stream.eval(client.fetch(request)(r => r.body.compile.toVector.map(b => r.withBodyStream(fs2.Stream.emits(b)))))
    } yield(response)

    // compile.last keeps only the final element, and an empty stream becomes a Left naming the
    // request.
    s.compile.last.map(_ match {                                                                
      case Some(a) => Right(a)
      case None    => Left(s"no stream output in http4s client call for $request")
    })
  }
}

trait Http4sRequestInstances {
  import org.http4s.Response
  
  implicit def HttpIO_Http4sRequest[F[_]:Effect]:
  HttpIO[F, Http4sRequest, HRequest[F], Response[F]] = 
    new HttpIO[F, Http4sRequest, HRequest[F], Response[F]]{

      def execute(resources: Http4sRequest)(request: HRequest[F]): F[Response[F]] = 
        for {
          e <- Http4sRequest.execute[F](request).value
          r <- Fatal.fromEither(e)
        } yield(r)
    }
}

object Http4sInstances {
  import org.http4s.Response
    
  implicit def HttpRequest_HRequest[F[_]:Sync]: HttpRequest[F, HRequest[F]] = 
    new HttpRequest[F, HRequest[F]] {

      def cons(
        method: String, 
        url: String, 
        body: Option[String],
        auth: Option[Auth],
        headers: List[Header]
      ): Either[String, HRequest[F]] = {
        // An absent body gives the empty stream, since combineAll on None is the monoid's empty
        // value.
        val b: fs2.Stream[fs2.Pure, Byte] = body.map(s => fs2.Stream.emit(s).through(utf8Encode)).combineAll
        val a: List[HHeader] = auth.map(a => List(Authorization(BasicCredentials(a.user, a.password)))).combineAll
        // The Basic auth header comes first, and only headers with exactly one value are kept, so
        // those with zero or several values are dropped.
        val h: List[HHeader] = a ++ headers.collect{case Header(name, List(value)) => HHeader.Raw(CaseInsensitiveString(name), value)}
        val e = for {
          // The method is upper-cased first, so "get" parses as GET, and any parse failure becomes
          // a Left through its toString.
          m <- Method.fromString(method.toUpperCase)
          u <- Uri.fromString(url)
        } yield(HRequest[F](method = m, uri = u, headers = Headers(h), body = b))  

        e.leftMap(_.toString)
      }

      def toRequest(req: HRequest[F]): F[Request] = {
        val body: F[String] = req.as[String]
        body.map(b => Request(
          method = req.method.renderString,
          url = req.uri.renderString,
          body = Some(b), 
          contentType = None,
          headers = req.headers.map(h => Header(h.name.value, List(h.value))).toList))
      }
    }

  implicit def HttpResponse_HResponse[F[_]:Sync]: HttpResponse[F, Response[F]] = 
    new HttpResponse[F, Response[F]] {

      def status(response: Response[F]): Int = response.status.code

      def cons(res: Response[F]): F[chm.Response] = {
        val body: F[String] = res.as[String]
        // Response headers and cookies are not carried over and are left empty.
        body.map(b => chm.Response(
          status = res.status.code,
          body = b,
          headers = Nil,
          cookies = Nil)
        )
      }
    }
}
