// Stand-in for the chat server that the program names (https://chat-server.example/), which cannot be had.
// It serves what the client code uses: the member list at GET /api/members (?setmember=NAME marks NAME taken)
// and the socket.io relay of set-online, set-offline, message and file to every client.
// Its port comes from PORT (default 3000).
const http = require('http');
const { Server } = require('socket.io');

const members = { tesla: 'false', curie: 'false', einstein: 'false', freud: 'false', darwin: 'false', lovelace: 'false' };
const online = new Set();

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  if (url.pathname !== '/api/members') {
    res.writeHead(404).end();
    return;
  }
  const name = url.searchParams.get('setmember');
  if (name) members[name] = 'true';
  res.writeHead(200, { 'Content-Type': 'application/json' }).end(JSON.stringify(members));
});

// files of up to 3 MB arrive Base64-encoded, larger than socket.io's default limit of 1 MB
const io = new Server(server, { maxHttpBufferSize: 5e6 });
io.on('connection', (socket) => {
  socket.on('set-online', (name) => {
    online.add(name);
    io.emit('server-online', [...online]);
  });
  socket.on('set-offline', (name) => {
    online.delete(name);
    io.emit('server-offline', [...online]);
  });
  socket.on('message', (msg) => io.emit('server-message', msg));
  socket.on('file', (file) => io.emit('server-file', file));
});

server.listen(process.env.PORT || 3000, () => console.log(`chat server stand-in on port ${server.address().port}`));
