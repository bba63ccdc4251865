(ns postal.message-test
  (:require [clojure.string :as str]
            [clojure.test :refer [deftest is testing]])
  (:import (java.io ByteArrayInputStream ByteArrayOutputStream)
           (java.util Date Properties)
           (javax.mail Address Flags$Flag Folder Message$RecipientType MessagingException Session)
           (javax.mail.internet InternetAddress MimeMessage)
           (javax.mail.search SubjectTerm)
           (postal.message.proxy$javax.mail.internet MimeMessage$ff19274a)))

(def session (Session/getInstance (Properties.)))

(defn- message
  "A proxy message over the Session, with the functions of m mapped as proxy does."
  [m] (doto (MimeMessage$ff19274a. session) (init-proxy m)))

(defn- compose [^MimeMessage msg]
  (doto msg
    (.setFrom (InternetAddress. "gil@example.org"))
    (.setRecipients Message$RecipientType/TO "hal@example.net")
    (.setSubject "Build report")
    (.setSentDate (Date. 0))
    (.setText "All green today.")
    (.saveChanges)))

(defn- written [^MimeMessage msg]
  (let [out (ByteArrayOutputStream.)] (.writeTo msg out) (.toString out "US-ASCII")))

(def raw (.getBytes "From: gil@example.org\r\nTo: hal@example.net\r\nSubject: hello\r\n\r\nbody text\r\n" "US-ASCII"))

(deftest joined-by-proxy
  (let [msg (binding [*ns* (create-ns 'postal.message)]
              (eval `(proxy [MimeMessage] [(Session/getInstance (Properties.))]
                       (~'getSubject [] "mapped"))))]
    (is (identical? MimeMessage$ff19274a (class msg)))
    (is (= "mapped" (.getSubject ^MimeMessage msg)))))

(deftest compose-with-nothing-mapped
  (let [without-id #(str/replace % #"Message-ID: .*\r\n" "")
        text (written (compose (message {})))]
    (is (= (without-id (written (compose (MimeMessage. session)))) (without-id text)))
    (is (str/includes? text "Subject: Build report\r\n"))
    (is (str/ends-with? text "\r\n\r\nAll green today."))
    (is (= "Build report" (.getSubject (compose (message {"getSubject" nil})))))))

(deftest override-with-functions
  (testing "updateMessageID mapped sets the Message-ID that saveChanges and writeTo show"
    (let [msg (compose (message {"updateMessageID" #(.setHeader ^MimeMessage % "Message-ID" "<1@example.org>")}))]
      (is (= "<1@example.org>" (.getMessageID msg)))
      (is (str/includes? (written msg) "Message-ID: <1@example.org>\r\n"))))
  (testing "overloads sharing a key reach one function with each arity"
    (let [calls (atom [])
          record (fn [& args] (swap! calls conj (vec (rest args))))
          out (ByteArrayOutputStream.)
          ignore (into-array String ["Date"])
          msg (message {"setText" record "setFrom" record "writeTo" record
                        "reply" (fn [& args] (apply record args) nil)
                        "getHeader" (fn ([_ n] (into-array String [n])) ([_ n d] (str n d)))})]
      (.setText msg "a") (.setText msg "a" "UTF-8") (.setText msg "a" "UTF-8" "html")
      (.setFrom msg) (.setFrom msg "gil@example.org")
      (.writeTo msg out) (.writeTo msg out ignore)
      (is (nil? (.reply msg true))) (.reply msg true false)
      (is (= [["a"] ["a" "UTF-8"] ["a" "UTF-8" "html"] [] ["gil@example.org"] [out] [out ignore] [true] [true false]]
             @calls))
      (is (= ["To"] (vec (.getHeader msg "To"))))
      (is (= "To, " (.getHeader msg "To" ", ")))))
  (testing "every method looks up its own name and hands on its arguments"
    (doseq [^java.lang.reflect.Method m (.getDeclaredMethods MimeMessage$ff19274a)
            :when (not (str/starts-with? (.getName m) "__"))
            :let [types (.getParameterTypes m)
                  args (object-array (map {Boolean/TYPE false Integer/TYPE (int 7)} types))
                  result ({Boolean/TYPE true Integer/TYPE 7} (.getReturnType m))
                  seen (atom nil)
                  msg (message {(.getName m) (fn [& a] (reset! seen (vec (rest a))) result)})]]
      (is (= result (.invoke m msg args)) (str m))
      (is (= (vec args) @seen) (str m)))))

(deftest primitive-arguments-and-results
  (let [seen (atom [])
        record (fn [& args] (swap! seen conj (last args)) nil)
        msg (message {"setFlag" record "reply" record "setExpunged" record "setMessageNumber" record
                      "getSize" (constantly 4294967297) "getLineCount" (constantly (long 3))
                      "isMimeType" (fn [_ t] (= t "text/plain"))})]
    (.setFlag msg Flags$Flag/SEEN true) (.reply msg true) (.setExpunged msg true) (.setMessageNumber msg 9)
    (is (= [Boolean Boolean Boolean Integer] (map class @seen)))
    (is (= [true true true 9] @seen))
    (is (= [1 3] [(.getSize msg) (.getLineCount msg)]))
    (is (true? (.isMimeType msg "text/plain")))
    (update-proxy msg {"getSize" (constantly nil) "isMimeType" (constantly "yes")})
    (is (thrown? NullPointerException (.getSize msg)))
    (is (thrown? ClassCastException (.isMimeType msg "text/plain")))))

(deftest managing-the-map
  (let [msg (compose (message {"getSubject" (constantly "old") "getDescription" (constantly "kept")}))]
    (update-proxy msg {"getSubject" (constantly "new")})
    (is (= ["new" "kept"] [(.getSubject msg) (.getDescription msg)]))
    (is (= #{"getSubject" "getDescription"} (set (keys (proxy-mappings msg)))))
    (init-proxy msg nil)
    (is (nil? (proxy-mappings msg)))
    (is (= ["Build report" nil] [(.getSubject msg) (.getDescription msg)])))
  (is (thrown? NullPointerException
               (update-proxy (MimeMessage$ff19274a. session) {"getSubject" (constantly "x")}))))

(deftest calling-mimemessage-from-inside-a-function
  (let [tagged (fn [this] (str "[ci] " (proxy-super getSubject)))
        msg (compose (message {"getSubject" tagged}))]
    (is (= "[ci] Build report" (.getSubject msg)))
    (is (identical? tagged (get (proxy-mappings msg) "getSubject")))
    (is (= "[ci] Build report" (.getSubject msg)))))

(deftest reading-messages
  (let [parsed (MimeMessage$ff19274a. session (ByteArrayInputStream. raw))
        folder (proxy [Folder] [(.getStore session "pop3")])
        numbered (MimeMessage$ff19274a. folder (ByteArrayInputStream. raw) (int 4))
        copy (MimeMessage$ff19274a. ^MimeMessage parsed)]
    (doseq [^MimeMessage msg [parsed numbered copy]]
      (init-proxy msg {})
      (is (= ["hello" "body text\r\n"] [(.getSubject msg) (.getContent msg)])))
    (is (= [folder 4] [(.getFolder numbered) (.getMessageNumber numbered)]))
    (let [reply (.reply parsed false)]
      (is (= "Re: hello" (.getSubject reply)))
      (is (= [(InternetAddress. "gil@example.org")] (vec (.getRecipients reply Message$RecipientType/TO)))))
    (is (.match parsed (SubjectTerm. "hello")))
    (is (not (.match parsed (SubjectTerm. "other"))))
    (let [seen (atom nil) in (ByteArrayInputStream. raw)
          msg (message {"parse" (fn [_ is] (reset! seen is))})]
      (.parse msg in)
      (is (identical? in @seen))
      (is (nil? (.getSubject msg))))))

(deftest checked-exceptions
  (let [ex (MessagingException. "refused")
        boom (fn [& _] (throw ex))
        msg (message {"addHeader" boom "saveChanges" boom "setSentDate" boom "setReplyTo" boom "setSubject" boom})]
    (doseq [call [#(.addHeader msg "X-A" "b") #(.saveChanges msg) #(.setSentDate msg (Date.))
                  #(.setReplyTo msg (into-array Address [])) #(.setSubject msg "s" "UTF-8")]]
      (is (identical? ex (try (call) nil (catch Throwable t t)))))))

(deftest object-methods
  (let [twin (Object.)
        msg (message {"toString" (constantly "a message") "equals" (fn [_ o] (identical? o twin))
                      "hashCode" (constantly 42) "clone" (constantly twin)})]
    (is (= ["a message" true false 42] [(.toString msg) (.equals msg twin) (.equals msg msg) (.hashCode msg)]))
    (is (identical? twin (.clone msg)))
    (is (thrown? CloneNotSupportedException (.clone (message {}))))))
