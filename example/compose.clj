;; Builds a message through the compiled proxy class and prints it; nothing is sent.
;; Run as: FROM TO SUBJECT TEXT
(ns postal.message
  (:import (java.util Properties UUID)
           (javax.mail Message$RecipientType Session)
           (javax.mail.internet InternetAddress MimeMessage)))

(let [[from to subject text] *command-line-args*
      session (Session/getInstance (Properties.))
      msg (proxy [MimeMessage] [session]
            (updateMessageID []
              (let [address (.getAddress ^InternetAddress (first (.getFrom this)))]
                (.setHeader this "Message-ID"
                            (str "<" (UUID/randomUUID) "@" (subs address (inc (.indexOf address "@"))) ">")))))]
  (doto msg
    (.setFrom (InternetAddress. from))
    (.setRecipients Message$RecipientType/TO (InternetAddress/parse to))
    (.setSubject subject)
    (.setText text)
    (.saveChanges))
  (println (.getName (class msg)))
  (.writeTo msg System/out)
  (flush))
